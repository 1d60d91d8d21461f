/*
 * Fetches a usage summary for a chosen number of days and exposes the result, a loading flag, an
 * error message and the current period as read-only StateFlows for a screen to collect.
 * Construction starts a 7-day load. Each later load call cancels the previous request, so only the
 * newest period's response and loading state are shown.
 */
package space.telritor.horizon.ui.usage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.SessionBundle
import space.telritor.horizon.core.model.UsageResponse
import space.telritor.horizon.core.net.ApiException

// 사용량 요약 조회. 기간(days)만 바꿔 재조회.
// 실패 시 401→세션 만료, 그 외엔 오류 메시지(ApiException.message 등)를 노출.
class UsageViewModel(
    private val container: AppContainer,
    private val session: SessionBundle,
) : ViewModel() {

    private val _data = MutableStateFlow<UsageResponse?>(null)
    val data: StateFlow<UsageResponse?> = _data.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _days = MutableStateFlow(7)
    val days: StateFlow<Int> = _days.asStateFlow()

    private var loadJob: Job? = null

    init { load(7) }

    fun load(days: Int) {
        _days.value = days
        // 진행 중인 이전 기간 요청은 취소: 최신 기간의 응답과 로딩 상태만 반영.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _loading.value = true
            // A failure leaves the previous data in place, so older figures can be shown together
            // with the error.
            runCatching { container.api.usage(session.sessionToken, days) }
                .onSuccess { _data.value = it; _error.value = null }
                .onFailure {
                    // Rethrowing lets a superseded job end here without writing an error over the
                    // newer request's state.
                    if (it is CancellationException) throw it
                    // On a 401 response the auth session is also expired, and the error message is
                    // still stored.
                    if (it is ApiException && it.isUnauthorized) container.auth.expire()
                    _error.value = it.message
                }
            _loading.value = false
        }
    }
}
