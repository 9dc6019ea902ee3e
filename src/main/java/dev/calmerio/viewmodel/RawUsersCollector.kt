package dev.calmerio.viewmodel

import dev.tslib.User

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the raw (unfiltered) users flow.
 */
class RawUsersCollector(
    private val viewModel: ServerViewModel,
) : FlowCollector<List<User>> {

    override suspend fun emit(value: List<User>) {
        // The list is stored before avatars load, and every emission loads avatars for the whole
        // list.
        viewModel._rawUsers.value = value
        // Load avatars for the received users
        viewModel.loadAvatars(value)
    }
}
