// Stand-in for the TS protocol library's data types (the real library can't be had here).
package dev.tslib

data class Channel(val id: Long, val parentId: Long, val name: String, val iconId: Long, val permissionHints: Long = 0)

data class ServerInfo(val name: String, val iconId: Long)

/** A text message: mode 1 private, 2 channel. */
class Event(val mode: Int, val fromId: Int, val fromName: String, val message: String)

data class FileEntry(val name: String, val size: Long, val isDirectory: Boolean)

data class User(
    val id: Int, val uid: String = "", val databaseId: Long = 0, val channelId: Long = 0, val nickname: String = "",
    val clientType: Int = 0, val isTalking: Boolean = false, val isInputMuted: Boolean = false,
    val isOutputMuted: Boolean = false, val hasInputHardware: Boolean = true, val hasOutputHardware: Boolean = true,
    val isAway: Boolean = false, val isRecording: Boolean = false, val isPrioritySpeaker: Boolean = false,
    val isChannelCommander: Boolean = false, val isTalker: Boolean = false, val talkPower: Int = 0,
    val awayMessage: String = "", val serverGroups: List<Long> = emptyList(), val channelGroup: Long = 0,
    val platform: String = "", val version: String = "", val country: String = "", val description: String = "",
    val avatarId: String = "", val iconId: Long = 0,
)
