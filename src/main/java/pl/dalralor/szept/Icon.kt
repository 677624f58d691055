package pl.dalralor.szept

/** Leading icons of the chat menu: Star for pin/unpin, Speaker for the mute items. Drawn by ChatMenuIcon. */
enum class Icon { Star, Speaker }
