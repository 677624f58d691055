/*
 * Keeps the libsignal protocol state of one account as files under root: the identity pair in
 * identity.bin, the registration id and the id counters in meta.json, and one file per record in
 * the identities, prekeys, signed, kyber and sessions directories. Prekeys are named by their
 * decimal id, while identities and sessions are named by the address that safe turns into a file
 * name. The constructor loads the saved state or creates a new one. The take methods hand out ids,
 * and callers then store records under those ids. Writes, and the reads of identities and
 * sessions, hold the single lock.
 */
package pl.dalralor.szept

import java.io.File
import kotlin.random.Random
import org.json.JSONObject
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.KyberPreKeyStore
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyStore
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SessionStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyStore

/** Plikowa implementacja magazynów libsignal.
 *  Klucze i sesje jako pliki w katalogu [root], liczniki w meta.json.
 */
class SignalStore(val root: File) :
    IdentityKeyStore,
    PreKeyStore,
    SignedPreKeyStore,
    KyberPreKeyStore,
    SessionStore {
    /**
     * One monitor shared by every write, by the take counters, and by the reads of sessions and
     * identities.
     */
    private val lock = Any()
    private val metaFile = File(root, "meta.json")

    /**
     * Both vals are assigned exactly once in init, either read from disk or freshly generated.
     */
    private val identity: IdentityKeyPair
    val registrationId: Int

    // liczniki identyfikatorów zapisywane w meta.json
    var nextPreKeyId = 1
        private set

    var nextKyberId = 1
        private set
    /**
     * Holds the last id handed out rather than the next one, so the first takeSignedPreKeyId
     * returns 1.
     */
    var signedPreKeyId = 0
        private set
    /**
     * Starts at 0, and no Kyber id is ever 0 because nextKyberId starts at 1, so 0 matches no
     * stored key.
     */
    var lastResortKyberId = 0
        private set

    init {
        // The empty name creates root itself, and mkdirs also creates any missing parents.
        listOf("", "identities", "prekeys", "signed", "kyber", "sessions").forEach { File(root, it).mkdirs() }

        val idFile = File(root, "identity.bin")
        // Both files must exist. If only one is present, a new identity is generated and
        // identity.bin is overwritten.
        if (idFile.exists() && metaFile.exists()) {
            identity = IdentityKeyPair(idFile.readBytes())
            val m = JSONObject(metaFile.readText())
            registrationId = m.getInt("registrationId")
            nextPreKeyId = m.getInt("nextPreKeyId")
            nextKyberId = m.getInt("nextKyberId")
            signedPreKeyId = m.getInt("signedPreKeyId")
            lastResortKyberId = m.getInt("lastResortKyberId")
        } else {
            val ikp = IdentityKeyPair.generate()
            identity = ikp
            // The upper bound is exclusive, so the id falls in 1..16380.
            registrationId = Random.nextInt(1, 16381)
            idFile.writeBytes(ikp.serialize())
            // Persists the new registration id and the starting counters, so the next start takes
            // the load branch.
            saveMeta()
        }
    }

    /**
     * Rewrites the whole file each time, and every counter is written together.
     */
    private fun saveMeta() {
        metaFile.writeText(
            JSONObject()
                .put("registrationId", registrationId)
                .put("nextPreKeyId", nextPreKeyId)
                .put("nextKyberId", nextKyberId)
                .put("signedPreKeyId", signedPreKeyId)
                .put("lastResortKyberId", lastResortKyberId)
                .toString(),
        )
    }

    fun takePreKeyId(): Int = synchronized(lock) {
        // Post-increment returns the old value: a counter of 5 returns 5 and stores 6. The new
        // value is saved before the id leaves, so a restart never hands the same id out twice.
        val id = nextPreKeyId++; saveMeta(); id
    }

    fun takeKyberId(lastResort: Boolean): Int = synchronized(lock) {
        // Same scheme as prekeys. A last-resort id is also recorded, so markKyberPreKeyUsed keeps
        // that key and getKyberPreKeyCount skips it.
        val id = nextKyberId++
        if (lastResort) lastResortKyberId = id
        saveMeta()
        id
    }

    fun takeSignedPreKeyId(): Int = synchronized(lock) {
        // Pre-increment: 0 becomes 1 and 1 is returned, so the field always equals the newest
        // signed id.
        signedPreKeyId++; saveMeta(); signedPreKeyId
    }

    private fun resolveFile(dir: String, name: String) = File(File(root, dir), name)

    /**
     * Replaces every character except letters, digits, '-' and '_' with '.', then appends '_' and
     * the device id; for example "a@b" on device 2 becomes "a.b_2".
     */
    private fun safe(address: SignalProtocolAddress): String =
        address.name.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '.' }
            .joinToString("") + "_" + address.deviceId

    /** The file name of [name]'s sessions up to the device id, as [safe] writes it. */
    private fun sessionPrefix(name: String) = safe(SignalProtocolAddress(name, 1)).substringBeforeLast('_') + "_"

    // --- Identity (TOFU) ---
    override fun getIdentityKeyPair() = identity

    override fun getLocalRegistrationId() = registrationId

    /**
     * Always overwrites the stored key. It returns REPLACED_EXISTING only when an earlier key
     * existed and differs, so the first save and a re-save of the same key both give
     * NEW_OR_UNCHANGED.
     */
    override fun saveIdentity(
        address: SignalProtocolAddress,
        identityKey: IdentityKey,
    ): IdentityKeyStore.IdentityChange = synchronized(lock) {
        val f = resolveFile("identities", safe(address))
        val prev = if (f.exists()) IdentityKey(f.readBytes()) else null
        f.writeBytes(identityKey.serialize())
        if (prev != null && prev != identityKey) IdentityKeyStore.IdentityChange.REPLACED_EXISTING else IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
    }

    override fun isTrustedIdentity(
        address: SignalProtocolAddress,
        identityKey: IdentityKey,
        direction: IdentityKeyStore.Direction,
    ): Boolean {
        // TOFU: nieznana tożsamosc -> ufaj (pierwszy kontakt); znana -> musi byc ta sama
        val known = getIdentity(address) ?: return true
        // The direction is not considered: sending and receiving apply the same check.
        return known == identityKey
    }

    // Under the lock saveIdentity writes with, so a file is never read half-written.
    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? = synchronized(lock) {
        val f = resolveFile("identities", safe(address))
        if (f.exists()) IdentityKey(f.readBytes()) else null
    }

    /** Jawne zapisanie zaufanego klucza dla adresu. */
    fun pinIdentity(key: IdentityKey, address: SignalProtocolAddress) {
        // Pins by overwriting whatever key was stored, and discards the returned change.
        saveIdentity(address, key)
    }

    /** Zapomnij wszystko o adresie: tożsamość + sesja. */
    fun forgetIdentityAndSession(address: SignalProtocolAddress): Boolean = synchronized(lock) {
        // Both files are deleted, but the result is that of the session delete alone.
        resolveFile("identities", safe(address)).delete()
        resolveFile("sessions", safe(address)).delete()
    }

    // --- PreKeys (EC) ---
    override fun loadPreKey(preKeyId: Int): PreKeyRecord {
        val f = resolveFile("prekeys", preKeyId.toString())
        // A missing file is reported as an unknown key id, not as an I/O error.
        if (!f.exists()) throw InvalidKeyIdException("brak prekey $preKeyId")
        return PreKeyRecord(f.readBytes())
    }

    /**
     * Storing under an id that already exists replaces the earlier record.
     */
    override fun storePreKey(preKeyId: Int, record: PreKeyRecord) = synchronized(lock) {
        resolveFile("prekeys", preKeyId.toString()).writeBytes(record.serialize())
    }

    override fun containsPreKey(preKeyId: Int) = resolveFile("prekeys", preKeyId.toString()).exists()

    override fun removePreKey(preKeyId: Int) = synchronized(lock) {
        resolveFile("prekeys", preKeyId.toString()).delete()
        // The explicit Unit keeps the override's return type Unit instead of delete's Boolean.
        Unit
    }

    // --- SignedPreKeys ---
    override fun loadSignedPreKey(signedPreKeyId: Int): SignedPreKeyRecord {
        val f = resolveFile("signed", signedPreKeyId.toString())
        if (!f.exists()) throw InvalidKeyIdException("brak signed prekey $signedPreKeyId")
        return SignedPreKeyRecord(f.readBytes())
    }

    /**
     * Parses every file in the directory, in whatever order listFiles gives, and returns an empty
     * list if the listing is null.
     */
    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> =
        File(root, "signed").listFiles()?.map { SignedPreKeyRecord(it.readBytes()) } ?: emptyList()

    override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) = synchronized(lock) {
        resolveFile("signed", signedPreKeyId.toString()).writeBytes(record.serialize())
    }

    override fun containsSignedPreKey(signedPreKeyId: Int) = resolveFile("signed", signedPreKeyId.toString()).exists()

    override fun removeSignedPreKey(signedPreKeyId: Int) = synchronized(lock) {
        resolveFile("signed", signedPreKeyId.toString()).delete()
        Unit
    }

    // --- KyberPreKeys ---
    override fun loadKyberPreKey(kyberPreKeyId: Int): KyberPreKeyRecord {
        val f = resolveFile("kyber", kyberPreKeyId.toString())
        if (!f.exists()) throw InvalidKeyIdException("brak kyber prekey $kyberPreKeyId")
        return KyberPreKeyRecord(f.readBytes())
    }

    override fun loadKyberPreKeys(): List<KyberPreKeyRecord> =
        File(root, "kyber").listFiles()?.map { KyberPreKeyRecord(it.readBytes()) } ?: emptyList()

    override fun storeKyberPreKey(kyberPreKeyId: Int, record: KyberPreKeyRecord) = synchronized(lock) {
        resolveFile("kyber", kyberPreKeyId.toString()).writeBytes(record.serialize())
    }

    override fun containsKyberPreKey(kyberPreKeyId: Int) = resolveFile("kyber", kyberPreKeyId.toString()).exists()

    override fun markKyberPreKeyUsed(kyberPreKeyId: Int, signedPreKeyId: Int, baseKey: ECPublicKey) {
        // ostatnia-deska (`lastResortKyberId`) nie jest usuwana po użyciu
        if (kyberPreKeyId == lastResortKyberId) return
        // The last-resort check above runs outside the lock, and only the delete is synchronized.
        synchronized(lock) {
            resolveFile("kyber", kyberPreKeyId.toString()).delete()
        }
    }

    /**
     * Counts every file present, so keys already consumed and deleted are not counted.
     */
    fun getPreKeyCount(): Int = File(root, "prekeys").list()?.size ?: 0

    /**
     * Skips the last-resort key by its file name; for example, files 3, 4 and 7 with
     * lastResortKyberId 7 give 2.
     */
    fun getKyberPreKeyCount(): Int = File(
        root,
        "kyber",
    ).list()?.count { it != lastResortKyberId.toString() } ?: 0

    // --- Sessions ---
    // Under the lock storeSession writes with: a send reads the session while the socket's thread
    // may be storing it, and a half-written file is no session.
    override fun loadSession(address: SignalProtocolAddress) = synchronized(lock) {
        resolveFile("sessions", safe(address)).let { if (it.exists()) SessionRecord(it.readBytes()) else null }
    }

    /**
     * Fails with NoSessionException at the first address that has no stored session.
     */
    override fun loadExistingSessions(addresses: List<SignalProtocolAddress>) =
        addresses.map { loadSession(it) ?: throw NoSessionException(it, "brak sesji") }

    /**
     * For name "bob" with files bob_1, bob_2 and bob_3 the result is [2, 3]. A file such as
     * bob_x_2 also starts with the prefix but leaves "x_2", which is not a number, so it is
     * dropped.
     */
    override fun getSubDeviceSessions(name: String): List<Int> = sessionPrefix(name).let { prefix ->
        (File(root, "sessions").list() ?: emptyArray())
            .filter { it.startsWith(prefix) }
            .mapNotNull { it.removePrefix(prefix).toIntOrNull() }
            .filter { it != 1 } // 1 = primary
    }

    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) = synchronized(lock) {
        resolveFile("sessions", safe(address)).writeBytes(record.serialize())
    }

    /**
     * A stored record without a sender chain counts as no session.
     */
    override fun containsSession(address: SignalProtocolAddress) = loadSession(address)?.hasSenderChain() == true

    override fun deleteSession(address: SignalProtocolAddress) = synchronized(lock) {
        resolveFile("sessions", safe(address)).delete()
        Unit
    }

    override fun deleteAllSessions(name: String) =
        synchronized(lock) {
            // Unlike getSubDeviceSessions, this also deletes device 1, while the numeric check
            // spares files of longer names that share the prefix.
            val prefix = sessionPrefix(name)
            File(root, "sessions")
                .listFiles()
                ?.filter { it.name.startsWith(prefix) && it.name.removePrefix(prefix).toIntOrNull() != null }
                ?.forEach { it.delete() }
            Unit
        }

    /** Kasacja całego store. */
    fun destroy(): Boolean = synchronized(lock) { root.deleteRecursively() }
}
