package dev.calmerio.viewmodel

import dev.tslib.User

/**
 * Arguments are positional and only talking changes, so their order must match the User
 * constructor.
 */
internal fun User.withTalking(talking: Boolean) = User(
    id, uid, databaseId, channelId, nickname, clientType, talking,
    isInputMuted, isOutputMuted, hasInputHardware, hasOutputHardware,
    isAway, isRecording, isPrioritySpeaker, isChannelCommander,
    isTalker, talkPower, awayMessage, serverGroups, channelGroup,
    platform, version, country, description, avatarId, iconId
)
