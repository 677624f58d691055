package pl.dalralor.szept

import java.security.SecureRandom
import org.signal.libsignal.crypto.Aes256GcmSiv
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.UntrustedIdentityException
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

class SzeptProtocol(val store: SignalStore, var accountId: String?) {

    val identityKey: IdentityKey get() = store.identityKeyPair.publicKey

    /**
     * Throws until accountId is set. processBundle and cipher read it first, so no session or
     * cipher can be built while unregistered.
     */
    private val me: SignalProtocolAddress
        get() = address(accountId ?: throw SzeptException(Strings.get(R.string.not_registered)))

    private val now: Long get() = System.currentTimeMillis()

    // MARK: - Key material

    /** Identity, a fresh signed prekey, a last-resort Kyber key and a one-time batch to register with. */
    fun makeRegistration(): RegistrationPayload {
        val signed = rotateSignedPreKey()
        // A single last-resort Kyber key, with its id taken from the last-resort sequence.
        val pq0 = makeKyber(1, lastResort = true)[0]
        // One-time batch: PREKEY_BATCH EC keys plus the same number of Kyber keys, e.g. 40 + 40.
        val (batch, batchPQ) = makeOneTimeKeys(PREKEY_BATCH)
        return RegistrationPayload(
            identityKey.serialize().b64(),
            store.registrationId,
            signed,
            pq0,
            batch,
            batchPQ,
        )
    }

    /** A fresh batch of one-time prekeys for the server, WITHOUT rotating the signed prekey. */
    fun makeTopUp(count: Int = PREKEY_BATCH): KeyUploadPayload {
        val (batch, batchPQ) = makeOneTimeKeys(count)
        return KeyUploadPayload(prekeys = batch, pq_prekeys = batchPQ)
    }

    private fun rotateSignedPreKey(): SignedKeyJSON {
        // The private half is stored before the public half is returned, so any uploaded key can
        // be matched locally.
        val id = store.takeSignedPreKeyId()
        val keyPair = ECKeyPair.generate()
        // Signed by the identity key over the serialized public key; peers check this when
        // processing the bundle.
        val signature = store.identityKeyPair.privateKey.calculateSignature(keyPair.publicKey.serialize())
        store.storeSignedPreKey(id, SignedPreKeyRecord(id, now, keyPair, signature))
        return SignedKeyJSON(id, keyPair.publicKey.serialize().b64(), signature.b64())
    }

    /** Generate (and persist) `count` Kyber-1024 prekeys, each signed by the identity. */
    private fun makeKyber(count: Int, lastResort: Boolean): List<SignedKeyJSON> = (0 until count).map {
        val id = store.takeKyberId(lastResort)
        val keyPair = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
        val signature = store.identityKeyPair.privateKey.calculateSignature(keyPair.publicKey.serialize())
        store.storeKyberPreKey(id, KyberPreKeyRecord(id, now, keyPair, signature))
        SignedKeyJSON(id, keyPair.publicKey.serialize().b64(), signature.b64())
    }

    private fun makeOneTimeKeys(count: Int): Pair<List<KeyJSON>, List<SignedKeyJSON>> {
        val ec = ArrayList<KeyJSON>(count)
        for (i in 0 until count) {
            val id = store.takePreKeyId()
            val keyPair = ECKeyPair.generate()
            store.storePreKey(id, PreKeyRecord(id, keyPair))
            ec.add(KeyJSON(id, keyPair.publicKey.serialize().b64()))
        }
        // One Kyber key per EC prekey; a count of 0 yields two empty lists.
        return ec to makeKyber(count, lastResort = false)
    }

    fun hasSession(id: String): Boolean = store.containsSession(address(id))

    /**
     * Verify the bundle's identity hasn't changed (when pinned), then establish a session from it.
     * Pass [pinnedIdentity] to detect a changed key.
     */
    @Synchronized
    fun processBundle(b: BundleJSON, pinnedIdentity: ByteArray?) {
        val identity = b.identity_key.unb64()
        // A changed key throws before any session state is touched; a null pin accepts whatever
        // identity the bundle carries.
        if (pinnedIdentity != null && !pinnedIdentity.contentEquals(identity)) {
            throw SzeptException(Strings.get(R.string.key_mismatch))
        }
        val bundle = PreKeyBundle(
            b.registration_id,
            b.device_id,
            b.prekey?.id ?: -1,
            b.prekey?.let { ECPublicKey(it.key.unb64()) },
            b.signed_prekey.id,
            ECPublicKey(b.signed_prekey.key.unb64()),
            b.signed_prekey.signature.unb64(),
            IdentityKey(identity),
            b.kyber_prekey.id,
            KEMPublicKey(b.kyber_prekey.key.unb64()),
            b.kyber_prekey.signature.unb64(),
        )
        // The remote side is always addressed with device id 1, as built by address().
        val builder = me.let { SessionBuilder(store, store, store, store, address(b.account_id)) }
        builder.process(bundle)
    }

    // MARK: - Seal / Open

    private fun cipher(remote: SignalProtocolAddress) = me.let { SessionCipher(
        store, store, store, store,
        store, remote,
    ) }

    // processBundle, seal and open run one at a time: each loads a session record, changes it and
    // stores it back, so two at once would lose an update and reuse a message counter.
    /** Encrypt `plaintext` for `to`, wrap in an envelope, seal to the recipient's identity key. */
    @Synchronized
    fun seal(plaintext: ByteArray, to: String, recipientIdentity: ByteArray): ByteArray {
        val msg = cipher(address(to)).encrypt(plaintext)
        // The sender id travels only inside the sealed envelope, never outside it.
        val envelope = Envelope(t = msg.type, s = accountId ?: throw SzeptException(Strings.get(R.string.not_registered)), c = msg.serialize().b64())
        val key = IdentityKey(recipientIdentity).publicKey
        val enc = json.encodeToString(Envelope.serializer(), envelope).toByteArray(Charsets.UTF_8)
        // The whole JSON envelope is sealed to the recipient's identity key; open() must use the
        // same ENVELOPE_INFO.
        return key.seal(enc, ENVELOPE_INFO)
    }

    data class Opened(val sender: String, val plaintext: ByteArray, val senderIdentity: IdentityKey, val isPreKey: Boolean)

    /** Open a sealed envelope (recovering the sender who is NOT visible on the wire). */
    @Synchronized
    fun open(sealed: ByteArray): Opened {
        val envelope = json.decodeFromString(Envelope.serializer(), store.identityKeyPair.privateKey.open(sealed, ENVELOPE_INFO).toString(Charsets.UTF_8))
        /**
         * Any envelope version other than 1 is rejected.
         */
        if (envelope.v != 1) throw SzeptException(Strings.get(R.string.bad_envelope))
        val sender = envelope.s
        val remote = address(sender)
        val cipher = cipher(remote)
        /**
         * isPreKey is true when the message arrived as a prekey message.
         */
        val (plain, isPreKey) = when (envelope.t) {
            // A changed key is refused; the exception then carries the new key, which the message holds.
            CiphertextMessage.PREKEY_TYPE -> PreKeySignalMessage(envelope.c.unb64()).let { m ->
                try { cipher.decrypt(m) } catch (e: UntrustedIdentityException) { throw UntrustedIdentityException(sender, m.identityKey) }
            } to true
            CiphertextMessage.WHISPER_TYPE -> cipher.decrypt(SignalMessage(envelope.c.unb64())) to false
            else -> throw SzeptException(Strings.get(R.string.bad_envelope))
        }
        /**
         * Read after decrypt so it reflects any identity stored while processing the message.
         */
        val identity = store.getIdentity(remote) ?: throw SzeptException(Strings.get(R.string.bad_envelope))
        return Opened(sender, plain, identity, isPreKey)
    }

    // MARK: - Safety numbers

    fun safetyNumber(contactId: String, identity: ByteArray): String {
        val localId = accountId ?: throw SzeptException(Strings.get(R.string.not_registered))
        val generator = NumericFingerprintGenerator(5200)
        // Both parties must use the same version, iteration count and ids to get matching digits.
        val fp = generator.createFor(
            2,
            localId.toByteArray(Charsets.UTF_8),
            identityKey,
            contactId.toByteArray(Charsets.UTF_8),
            IdentityKey(identity),
        )
        return fp.displayableFingerprint.displayText
    }

    // MARK: - Attachments

    companion object {
        val ATTACHMENT_INFO = "szept-attachment-v1".toByteArray(Charsets.UTF_8)
        const val ENVELOPE_INFO = "szept-envelope-v1"
        const val PREKEY_BATCH = 40

        /**
         * One device per account: every address uses device id 1.
         */
        fun address(id: String) = SignalProtocolAddress(id, 1)

        /** Returns the ciphertext paired with the random 32-byte key and 12-byte nonce. */
        fun encryptAttachment(data: ByteArray): Pair<ByteArray, Pair<ByteArray, ByteArray>> {
            // A fresh random key and nonce for each attachment; both must be kept to decrypt.
            val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
            // ATTACHMENT_INFO is the associated data; decryption fails if it differs.
            val cipher = Aes256GcmSiv(key).encrypt(data, nonce, ATTACHMENT_INFO)
            return cipher to (key to nonce)
        }

        /**
         * Throws if the data, key, nonce or associated data do not match the encryption.
         */
        fun decryptAttachment(data: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray =
            Aes256GcmSiv(key).decrypt(data, nonce, ATTACHMENT_INFO)
    }
}
