/*
 * Decides whether an event may be chosen and, if it may, switches the app to it. The public
 * selectEvent(String) checks the code, sends it to the default event when manual choice is off,
 * fetches the event through eventUseCase and passes it to the protected selectEvent(EventDTO).
 * That overload rejects inactive events or events needing an app upgrade, and it does nothing if
 * the event is already selected. Otherwise it stores the new event code in appInfoProvider,
 * records the access and resets registration, analytics, favorite sync and the attendee API. Each
 * step is a protected open hook that a subclass can override.
 */
package com.pritelor.multievent.domain

import com.pritelor.analytics2.AnalyticsComponent
import com.pritelor.config.SEMANTICS
import com.pritelor.core.model.AppInfoProvider
import com.pritelor.core.model.DebugSettings
import com.pritelor.core.user.UserManager
import com.pritelor.multievent.MEGComponent
import com.pritelor.multievent.data.EventDTO
import com.selbero.azimov.registration.RegistrationController
import com.selbero.azimov.services.AttendeeApi
import com.selbero.azimov.services.AttendeeApiWithExternalAuth
import com.selbero.azimov.services.FavoriteSyncApi
import com.selbero.azimov.util.Log
import com.selbero.azimov.util.alert.AlertUtil
import io.reactivex.Single
import io.reactivex.SingleEmitter
import java.time.ZonedDateTime

open class DefaultEventSelectionUseCase(
    private val component: MEGComponent,
    private val appInfoProvider: AppInfoProvider,
    private val analyticsComponent: AnalyticsComponent,
    private val userManager: UserManager,
    private val allowManualEventSelection: Boolean
) : EventSelectionUseCase {

    companion object {
        const val TAG = "DefaultEventSelectionUseCase"
    }

    /**
     * Needs both the constructor flag and the repository state. With 3 events, all public, there
     * are no private events but 3 != 1, so the result is true. With 1 event that is public, both
     * checks fail and the result is false. With 0 events, 0 != 1 still gives true.
     */
    override fun allowManualEventSelection(): Boolean {
        val repoState = component.eventRepository.state.value
        val hasPrivateEvents = repoState.eventCount > 0 && repoState.publicEventCount != repoState.eventCount
        val hasMultiplePublicEvents = repoState.publicEventCount != 1
        return allowManualEventSelection && (hasPrivateEvents || hasMultiplePublicEvents)
    }

    override fun selectEvent(eventCode: String): Single<EventSelectionResult> {
        val defaultEventCode = getDefaultEventCode()

        return when {
            eventCode.isEmpty() -> {
                Single.just(EventSelectionResult.ErrorInvalidEvent)
            }
            // firstOrError takes only the first emission, and the Single fails if the source ends
            // without one.
            allowManualEventSelection || eventCode == defaultEventCode -> {
                component.eventUseCase.getEvent(eventCode)
                    .firstOrError()
                    .flatMap { event ->
                        selectEvent(event)
                    }
            }
            else -> {
                // Manual selection is not allowed, redirect to the default event.
                return selectEvent(defaultEventCode ?: "")
            }
        }
    }

    override fun selectDefaultEvent(): Single<EventSelectionResult> {
        return when {
            !allowManualEventSelection -> {
                val defaultEventCode = getDefaultEventCode()
                if (defaultEventCode.isNullOrEmpty()) {
                    Single.just(EventSelectionResult.ErrorInvalidEvent)
                } else {
                    selectEvent(defaultEventCode)
                }
            }
            else -> {
                // With manual selection on, the first active event is used, and the Single fails
                // when no event is active.
                component.eventUseCase.getEvents()
                    .filter { event -> event.isActive }
                    .firstOrError()
                    .flatMap { event ->
                        selectEvent(event)
                    }
            }
        }
    }

    override fun clearSelectedEvent() {
        appInfoProvider.setEventCode(null)
    }

    protected open fun getDefaultEventCode(): String? {
        return appInfoProvider.getDefaultEventCode()
    }

    /**
     * The checks run in order: a selectable event comes first, then the upgrade check, then the
     * comparison with the stored code. Side effects run only when the event really changes, and
     * Complete is emitted only after configureAttendeeApi emits.
     */
    protected open fun selectEvent(event: EventDTO): Single<EventSelectionResult> {
        return when {
            !canSelectEvent(event) -> {
                // A rejected event also clears any stored selection.
                clearSelectedEvent()
                // An end time before now means the event is past, and every other rejected event
                // counts as upcoming.
                if (event.endDateTime.isBefore(ZonedDateTime.now())) {
                    Single.just(EventSelectionResult.ErrorPastEvent)
                } else {
                    Single.just(EventSelectionResult.ErrorUpcomingEvent)
                }
            }
            checkAppUpgradeRequired(event) -> {
                Single.just(EventSelectionResult.ErrorAppUpgradeRequired)
            }
            event.id != currentSelectedEventCode() -> {
                saveSelectedEvent(event)
                recordEventAccess(event)
                configureRegistration()
                configureAnalytics()
                configureFavoriteSyncApi()
                configureAttendeeApi().map { EventSelectionResult.Complete }
            }
            else -> {
                // No event change is required.
                Single.just(EventSelectionResult.Complete)
            }
        }
    }

    protected open fun checkAppUpgradeRequired(event: EventDTO): Boolean {
        return component.appUpgradeUseCase.evaluateAppUpgradeRequired(event)
    }

    protected open fun canSelectEvent(event: EventDTO): Boolean {
        // A debug setting lets inactive events be selected.
        return event.isActive || DebugSettings.getInstance().showComingSoonEvents
    }

    protected open fun saveSelectedEvent(event: EventDTO) {
        appInfoProvider.setEventCode(event.id)
    }

    protected open fun currentSelectedEventCode(): String? {
        return appInfoProvider.appInfo.eventCode
    }

    protected open fun recordEventAccess(event: EventDTO) {
        // Blocks the calling thread until the access is recorded, and onErrorComplete turns a
        // failure into completion so selection goes on.
        component.eventUseCase.eventAccessed(event).onErrorComplete().blockingAwait()
    }

    protected open fun configureRegistration() {
        RegistrationController.getInstance().clear()
    }

    protected open fun configureAnalytics() {
        analyticsComponent.analyticsIdentifyUseCase.identify(userManager.currentUser)
    }

    protected open fun configureFavoriteSyncApi() {
        FavoriteSyncApi.clearInstance()
    }

    protected open fun configureAttendeeApi(): Single<Boolean> {
        Log.i(TAG, "configureAttendeeApi()")
        AttendeeApi.clearInstance()

        try {
            val attendeeApi = AttendeeApi.getInstance()

            // The user is signed in externally but not to this API, so the Single emits only when
            // the authorization callback runs.
            if (attendeeApi is AttendeeApiWithExternalAuth &&
                !attendeeApi.isLoggedIn &&
                attendeeApi.isLoggedInExternal
            ) {
                // Only logged in externally; authorize before completing
                return Single.create { e: SingleEmitter<Boolean> ->
                    attendeeApi.authorizeInXomoAPI { result ->
                        if (result != null && !result) {
                            AttendeeApi.getInstance().logout()
                            AlertUtil.getPopupAlert()
                                .text(SEMANTICS.loginErrorGenericMessage())
                                .show()
                        }
                        e.onSuccess(true)
                    }
                }
            }
        } catch (e: Exception) {
            // Failures while getting or checking the instance are logged, and the method then
            // falls through to emit true.
            Log.d(TAG, "Error in configureAttendeeApi " + e.message)
        }

        return Single.just(true)
    }
}
