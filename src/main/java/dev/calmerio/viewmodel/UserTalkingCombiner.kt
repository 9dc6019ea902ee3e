package dev.calmerio.viewmodel

import dev.tslib.User

/**
 * Combines an unfiltered user list with a locally-talking set and the local user's
 * microphone state to overlay talking icons.
 */
class UserTalkingCombiner(
    private val viewModel: ServerViewModel,
) {
    fun combine(
        unfilteredUsers: List<User>,
        locallyTalking: Set<Int>,
        microActive: Boolean,
    ): List<User> {
        // With no client or no client ID yet, only the locally-talking set can mark a user as
        // talking.
        val myClientId = viewModel.tsClient?.clientId

        return unfilteredUsers.map { user ->
            val isMyTalking = myClientId != null && user.id == myClientId && microActive
            val isRemoteTalking = locallyTalking.contains(user.id)
            val shouldTalk = isMyTalking || isRemoteTalking

            // Users whose flag already matches are returned unchanged, so only entries that differ
            // get rebuilt.
            when {
                shouldTalk && !user.isTalking -> user.withTalking(true)
                !shouldTalk && user.isTalking -> user.withTalking(false)
                else -> user
            }
        }
    }
}
