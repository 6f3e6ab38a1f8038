/*
 * A scrolling page: a fixed header over a lazy list of the caller's items. With onRefresh the
 * list can be pulled down to reload; the spinner stays until the refresh returns. A form page is
 * narrower and centred.
 */
package it.selvitro.core.design.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import kotlinx.coroutines.launch

/** Larghezza massima di una [NccPage]. */
enum class NccPageWidth { Form }

/** Pagina con intestazione fissa e lista; trascinando in giù chiama [onRefresh], se c'è. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NccPage(
    header: @Composable () -> Unit,
    onRefresh: (suspend () -> Unit)? = null,
    width: NccPageWidth? = null,
    content: LazyListScope.() -> Unit,
) {
    // Tied to this page's place in the composition, so a refresh still running is cancelled when
    // the page leaves it.
    val scope = rememberCoroutineScope()
    // Drives the pull-to-refresh spinner; only the coroutine launched below sets it, so it is true
    // exactly while onRefresh is running.
    var refreshing by remember { mutableStateOf(false) }
    // Form pages cap the header and the list at 480 dp, and the Column's centred alignment puts
    // the capped boxes in the middle: on a 600 dp wide screen, 60 dp stays free on each side. Any
    // other width gets no cap.
    val limit = if (width == NccPageWidth.Form) Modifier.widthIn(max = 480.dp) else Modifier
    Column(
        Modifier.fillMaxSize().background(BkColor.card2),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(limit.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            header()
        }
        // Built once as a composable lambda, so both branches below show the same LazyColumn, with
        // or without the refresh wrapper around it.
        val list = @Composable {
            LazyColumn(
                Modifier.fillMaxSize().testTag("ncc-page"),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                content()
            }
        }
        if (onRefresh == null) {
            // Without onRefresh the list sits in a plain box with the same width limit, and
            // pulling down does nothing.
            Box(limit.fillMaxSize()) { list() }
        } else {
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    scope.launch {
                        // Set before the call and cleared in finally, so an onRefresh that throws
                        // or is cancelled does not leave the spinner showing; its exception is not
                        // caught here.
                        refreshing = true
                        try {
                            onRefresh()
                        } finally {
                            refreshing = false
                        }
                    }
                },
                modifier = limit.fillMaxSize(),
            ) { list() }
        }
    }
}
