/*
 * Wraps a set of captured sheet dependencies as a Compose content lambda that takes a ColumnScope,
 * a Composer and an Int, so it can be passed where a column body is expected. Each call hands
 * every stored field, plus the three call arguments unchanged, to externalServicesContent. The
 * fields are star-projected, so their element types are not checked here.
 */
package it.selvitro.experience.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import it.selvitro.experience.data.ApiClient
import kotlinx.coroutines.CoroutineScope

// Holds the captured sheet state and forwards each call to externalServicesContent.
public class ExternalServicesContentLambda (
    val scope: CoroutineScope,
    val client: ApiClient,
    val onDismiss: () -> Unit,
    val onSaved: () -> Unit,
    val monthState: MutableState<*>,
    val list: List<*>,
    val map: Map<*, *>,
    val dataState: MutableState<*>,
    val items: List<*>,
    val others: List<*>,
    val errorState: MutableState<*>,
    val loadingState: MutableState<*>,
    val savingState: MutableState<*>,
    val flagState: MutableState<*>,
    val extraState: MutableState<*>
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Nothing is read or changed before forwarding; the receiver, composer and Int go through as
     * given.
     */
    override fun invoke(
        p1: ColumnScope,
        p2: Composer,
        p3: Int
    ) {
        // Arguments are passed by name, so reordering the constructor does not change which value
        // reaches which parameter.
        externalServicesContent(
            scope = scope,
            client = client,
            onDismiss = onDismiss,
            onSaved = onSaved,
            monthState = monthState,
            list = list,
            map = map,
            dataState = dataState,
            items = items,
            others = others,
            errorState = errorState,
            loadingState = loadingState,
            savingState = savingState,
            flagState = flagState,
            extraState = extraState,
            p1 = p1,
            p2 = p2,
            p3 = p3
        )
    }
}
