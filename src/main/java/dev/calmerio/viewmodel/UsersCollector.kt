package dev.calmerio.viewmodel

import dev.tslib.User

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the combined users flow into the view model's users state.
 */
class UsersCollector(
    private val viewModel: ServerViewModel,
) : FlowCollector<List<User>> {

    /**
     * Each emission replaces the whole list; nothing is merged with earlier users.
     */
    override suspend fun emit(value: List<User>) {
        viewModel._users.value = value
    }
}
