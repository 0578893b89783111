/*
 * Shows the invoice fields and item rows read from one scanned document, and lets the user
 * correct, approve, add and send them. InvoiceDetails starts analysis and an OCR cross-check in a
 * LaunchedEffect. Until an analysis exists it shows a progress or error column; after that it
 * renders a lazy list of status text, fields, item cards and extra details. Every edit or approval
 * builds a new InvoiceAnalysis copy and passes it to persistInvoice. persistInvoice gets the
 * composable's state as getter/setter pairs, validates and saves the copy on IO, reruns
 * verification and can then send. While a save runs, the saving flag disables editing and
 * approval, and verification stays null until the new check arrives.
 */
package com.evbevio.scanbridge

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes onSend as null when sending isn't offered; the main button then only records the review.
 * onViewPage receives the page number of a field or item, and busy disables every control that can
 * start a save.
 */
@Composable
fun InvoiceDetails(
    document: ScanDocument,
    storage: ScanStorage,
    busy: Boolean,
    onSend: (() -> Unit)?,
    onViewPage: (Int) -> Unit,
) {
    // These four states are keyed by document.id, so opening a different document resets them to
    // null. saving and attempt below are not keyed, so their values carry over to the next
    // document.
    var analysis by remember(document.id) { mutableStateOf<InvoiceAnalysis?>(null) }
    var verification by remember(document.id) { mutableStateOf<InvoiceVerification?>(null) }
    var analysisError by remember(document.id) { mutableStateOf<String?>(null) }
    var evidence by remember(document.id) { mutableStateOf<EvidenceSelection?>(null) }
    var saving by remember { mutableStateOf(false) }
    // Incrementing attempt is the only way to rerun the effect for the same document; both Retry
    // buttons use it.
    var attempt by remember { mutableIntStateOf(0) }
    // These editor and filter states are saveable, so an open edit dialog and its typed text
    // survive recreation. editItem is -1 for a header field and otherwise the index of the item
    // being edited.
    var showAll by rememberSaveable(document.id) { mutableStateOf(false) }
    var editKey by rememberSaveable(document.id) { mutableStateOf<String?>(null) }
    var editItem by rememberSaveable(document.id) { mutableIntStateOf(-1) }
    var editInput by rememberSaveable(document.id) { mutableStateOf("") }
    val coroutineScope = rememberCoroutineScope()
    // Reruns when the document or attempt changes, and Compose cancels the previous run first.
    // Verification only starts after analysis succeeds, so a failure in either step ends the run
    // with the same message.
    LaunchedEffect(document.id, attempt) {
        analysisError = null
        try {
            analysis = withContext(Dispatchers.IO) { storage.analyzeInvoice(document) }
            verification = withContext(Dispatchers.IO) { verifySavedInvoice(storage, document) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // If analyzeInvoice succeeded and only verification failed, analysis is already set,
            // so the full list shows with this message and a Retry checks button.
            analysisError = "Could not analyze this scan. Tap Retry analysis, or scan a clearer copy."
        }
    }
    // Early return: while analysis is null, only this column is composed and nothing below it
    // runs. It shows a spinner until an error is recorded, then the message and a retry button.
    val current = analysis ?: return Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (analysisError == null) {
            CircularProgressIndicator()
            Text("Reading invoice fields and item columns…")
        } else {
            Text(analysisError.orEmpty())
            OutlinedButton(onClick = { attempt++ }) { Text("Retry analysis") }
        }
    }
    // The comparison with true treats a missing verification as not checked automatically.
    val automaticallyChecked = verification?.let {
        InvoiceVerifier.canSendAutomatically(current, it)
    } == true
    // Either a saved review or passing automatic checks lets the main button send directly without
    // saving again.
    val effectivelyReviewed = current.reviewed || automaticallyChecked
    // Fields with these keys are listed even when blank, so the user can see that a core invoice
    // value is missing.
    val essentialKeys = setOf(
        "invoice_number", "invoice_date", "supplier_name", "supplier_gstin",
        "buyer_name", "buyer_gstin", "taxable_value", "cgst", "sgst", "igst", "grand_total",
    )
    // Requiring a verification means the approve buttons stay disabled both during the first check
    // and after each save, because persistInvoice clears verification until the new check
    // finishes.
    val canApprove = verification != null && !busy && !saving
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("Invoice details", style = MaterialTheme.typography.titleLarge)
            // Underscores in kind are shown as spaces, so a kind of a_b displays as "a b".
            Text("Detected: ${current.kind.replace('_', ' ')}", style = MaterialTheme.typography.titleMedium)
            // A saved review takes precedence over passing automatic checks when choosing this
            // status line.
            Text(
                if (current.reviewed) {
                    "Review saved on this phone."
                } else if (automaticallyChecked) {
                    "Automatic comparison checks passed. Ready to send."
                } else {
                    "Check uncertain values against the scan."
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "English / Indian GST · On-device OCR and layout rules. Unreadable or missing values are left blank.",
                style = MaterialTheme.typography.bodySmall,
            )
            if (verification == null) {
                Text(
                    "Comparing a second OCR read with the original scan…",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Shown only once a check has failed. Retrying restarts the whole effect,
                // including analyzeInvoice.
                if (analysisError != null) TextButton(onClick = { attempt++ }) { Text("Retry checks") }
            } else {
                // verification is a delegated property and can't be smart-cast, so it is asserted
                // non-null here after the null check above.
                Text(
                    "Two OCR reads: ${verification!!.matchedCount} values agree · ${verification!!.attentionCount} need checking",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Errors from analysis, checks and saving all share this one state, so any of them
            // appears here.
            analysisError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        if (current.warnings.isNotEmpty()) item {
            Text("Check before recording", style = MaterialTheme.typography.titleMedium)
            current.warnings.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
        }
        item {
            Button(onClick = {
                when {
                    // If the review is already settled and sending is available, send at once.
                    // Otherwise mark every field and item as not needing review, set reviewed,
                    // save, and send after saving only when onSend exists.
                    effectivelyReviewed && onSend != null -> onSend()
                    else -> persistInvoice(
                        busy = busy,
                        coroutineScope = coroutineScope,
                        saving = { saving } to { saving = it },
                        verification = { verification } to { verification = it },
                        error = { analysisError } to { analysisError = it },
                        onSend = onSend,
                        storage = storage,
                        document = document,
                        analysis = { analysis } to { analysis = it },
                        editKey = { editKey } to { editKey = it },
                        updated = current.copy(
                            fields = current.fields.mapValues { it.value.copy(needsReview = false) },
                            items = current.items.map { it.copy(needsReview = false) },
                            reviewed = true,
                        ),
                        sendAfterSave = onSend != null,
                    )
                }
            }, enabled = canApprove && (onSend != null || !current.reviewed), modifier = Modifier.fillMaxWidth()) {
                Text(
                    when {
                        // Saving is checked first so the label shows progress even when the other
                        // conditions would also match.
                        saving -> "Saving…"
                        onSend != null && effectivelyReviewed -> "Send to Windows"
                        onSend != null -> "Approve and send to Windows"
                        current.reviewed -> "Reviewed"
                        else -> "Approve for Windows"
                    }
                )
            }
            Text(
                "Compare source scan regions and correct uncertain values before approving. " +
                    "Supporting Windows receivers get fields, items and comparison results with the PDF.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        item { HorizontalDivider() }
        // Outside "show all", only essential fields and fields that already have a value are listed.
        val visibleFields = InvoiceExtractor.fieldLabels.entries.filter { (key, _) ->
            showAll || key in essentialKeys || !current.fields[key]?.value.isNullOrBlank()
        }
        // Keying rows by field key keeps each row's state attached to its field when the filter
        // adds or removes rows.
        items(visibleFields.size, key = { "field:${visibleFields[it].key}" }) { position ->
            val (key, label) = visibleFields[position]
            val field = current.fields[key]
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(label, style = MaterialTheme.typography.labelLarge)
                SelectionContainer {
                    // A blank value is shown as "Not found" rather than as empty text.
                    Text(field?.value?.takeIf { it.isNotBlank() } ?: "Not found")
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Opening the editor for a header field sets editItem to -1, which the dialog
                    // later reads as a field edit rather than an item edit.
                    TextButton(
                        onClick = {
                            editKey = key
                            editItem = -1
                            editInput = field?.value.orEmpty()
                        },
                        enabled = !busy && !saving,
                    ) { Text("Edit") }
                    // The page button appears only when the field records a page.
                    field?.page?.let { page ->
                        TextButton(onClick = { onViewPage(page) }) { Text("View page $page") }
                    }
                }
                // The check message comes from the latest verification; while it is null after a
                // save, these lines disappear until the new check arrives.
                verification?.fields?.get(key)?.let { check ->
                    Text(check.message, style = MaterialTheme.typography.bodySmall)
                    // Evidence comparison is offered only when the check has a scan region to
                    // show.
                    if (check.region != null) {
                        TextButton(onClick = {
                            evidence = EvidenceSelection(
                                label = label,
                                value = field?.value.orEmpty(),
                                check = check,
                            )
                        }) { Text("Compare scan evidence") }
                    }
                }
                // Status precedence: a manual correction wins over needsReview, and any other
                // field is described as read from a printed label.
                if (field != null) {
                    Text(
                        when {
                            field.corrected -> "Manually corrected"
                            field.needsReview -> "Candidate — check the source"
                            else -> "Read from a printed label — verify before use"
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (field.evidence.isNotBlank()) {
                        Text("Source: ${field.evidence}", style = MaterialTheme.typography.bodySmall)
                    }
                }
                HorizontalDivider()
            }
        }
        item {
            TextButton(onClick = { showAll = !showAll }) {
                Text(if (showAll) "Show fewer fields" else "Show all fields / add missing values")
            }
        }
        item {
            Text("Items (${current.items.size})", style = MaterialTheme.typography.titleMedium)
            Text(
                "Tax cells retain their printed text, including % signs. Check whether an amount includes tax.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Item rows have no stable key, so they are identified by position. visibleIndex is also
        // the index used to replace and verify the item.
        items(current.items.size) { visibleIndex ->
            val item = current.items[visibleIndex]
            // The column set depends on every item, so adding a value to one item can add a column
            // to all cards.
            val columns = visibleItemColumns(InvoiceExtractor.itemLabels.keys, current.items, item, showAll)
            // filledCount counts every known item column, including ones hidden by the column
            // filter.
            val filledCount = InvoiceExtractor.itemLabels.keys.count { !item.cells[it].isNullOrBlank() }
            Card {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Numbers shown to the user are 1-based, so index 0 appears as Item 1. The
                    // Reviewed suffix follows needsReview, not the invoice-level reviewed flag.
                    Text(
                        "Item ${visibleIndex + 1} · $filledCount filled fields" +
                            if (!item.needsReview) " · Reviewed" else "",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Item evidence text is shown in the error colour, so it stands out as a
                    // warning.
                    if (item.evidence.isNotBlank()) {
                        Text(item.evidence, color = MaterialTheme.colorScheme.error)
                    }
                    columns.forEach { column ->
                        val value = item.cells[column].orEmpty()
                        Text(InvoiceExtractor.itemLabels[column].orEmpty(), style = MaterialTheme.typography.labelMedium)
                        SelectionContainer { Text(value.ifBlank { "Not found" }) }
                        Row {
                            // Setting editItem to this index makes the dialog write the new text
                            // into this item's cell for the column.
                            TextButton(
                                onClick = {
                                    editKey = column
                                    editItem = visibleIndex
                                    editInput = value
                                },
                                enabled = !busy && !saving,
                            ) { Text(if (value.isBlank()) "Add value" else "Correct value") }
                            item.page.let { page ->
                                TextButton(onClick = { onViewPage(page) }) { Text("View page $page") }
                            }
                            // getOrNull returns null when verification has fewer item entries than
                            // the current list. In that case no Compare button is shown.
                            verification?.items?.getOrNull(visibleIndex)?.get(column)?.let { check ->
                                if (check.region != null) {
                                    TextButton(onClick = {
                                        evidence = EvidenceSelection(
                                            label = "${InvoiceExtractor.itemLabels[column]} for item ${visibleIndex + 1}",
                                            value = value,
                                            check = check,
                                        )
                                    }) { Text("Compare") }
                                }
                            }
                        }
                    }
                    // Approving one item clears only that item's needsReview flag. The whole
                    // invoice's reviewed flag is reset, so the main button must be used again.
                    Button(
                        onClick = {
                            val updatedItems = current.items.toMutableList().also {
                                it[visibleIndex] = item.copy(needsReview = false)
                            }
                            persistInvoice(
                                busy = busy,
                                coroutineScope = coroutineScope,
                                saving = { saving } to { saving = it },
                                verification = { verification } to { verification = it },
                                error = { analysisError } to { analysisError = it },
                                onSend = onSend,
                                storage = storage,
                                document = document,
                                analysis = { analysis } to { analysis = it },
                                editKey = { editKey } to { editKey = it },
                                updated = current.copy(items = updatedItems, reviewed = false),
                            )
                        },
                        enabled = canApprove,
                    ) { Text("Approve item") }
                }
            }
        }
        // Unlike the approve buttons, this one does not wait for a verification, only for no save
        // to be running.
        item {
            OutlinedButton(
                onClick = {
                    val updatedItems = current.items + InvoiceItem(1, emptyMap(), "Manually added", true, true)
                    persistInvoice(
                        busy = busy,
                        coroutineScope = coroutineScope,
                        saving = { saving } to { saving = it },
                        verification = { verification } to { verification = it },
                        error = { analysisError } to { analysisError = it },
                        onSend = onSend,
                        storage = storage,
                        document = document,
                        analysis = { analysis } to { analysis = it },
                        editKey = { editKey } to { editKey = it },
                        updated = current.copy(items = updatedItems, reviewed = false),
                    )
                },
                enabled = !busy && !saving,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Add missing item") }
        }
        // Extra printed details are joined with blank lines, each followed by its source page.
        if (current.details.isNotEmpty()) {
            item {
                Text("Other printed details", style = MaterialTheme.typography.titleMedium)
                SelectionContainer {
                    Text(current.details.joinToString("\n\n") { "${it.label}: ${it.value} (page ${it.page})" })
                }
            }
        }
        // Gives the last list entry some space above the bottom edge.
        item { Spacer(Modifier.height(24.dp)) }
    }
    // The dialog's dismiss callback clears evidence, which removes the dialog on the next
    // composition.
    evidence?.let { selected ->
        ScanEvidenceDialog(document, storage, selected) { evidence = null }
    }
    // The dialog stays open as long as editKey is set; persistInvoice clears it only after a
    // successful save.
    editKey?.let { key ->
        val isItem = editItem >= 0
        // Dismissing by tapping outside is ignored while saving, so the pending save keeps its
        // dialog and can show its error.
        AlertDialog(
            onDismissRequest = { if (!saving) editKey = null },
            title = { Text(if (isItem) InvoiceExtractor.itemLabels[key] ?: key else InvoiceExtractor.fieldLabels[key] ?: key) },
            text = {
                Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = editInput,
                        onValueChange = { editInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !saving,
                        label = { Text("Value") },
                    )
                    Text(
                        "Enter exactly what is printed. Clear the value if it cannot be read.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // A failed save leaves the dialog open, and this line shows the error so the
                    // user can try again.
                    analysisError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !saving && !busy,
                    onClick = {
                        val updated = if (!isItem) {
                            // Adds the field if the key had none, starting from an empty
                            // InvoiceField. The trimmed value is stored, and the field is marked
                            // corrected and no longer needing review.
                            current.copy(
                                fields = current.fields + (key to (current.fields[key] ?: InvoiceField("")).copy(
                                    value = editInput.trim(),
                                    needsReview = false,
                                    corrected = true,
                                )),
                                reviewed = false,
                            )
                        } else {
                            // Only the item at editItem gets the new cell value; other items are
                            // returned as they are.
                            current.copy(
                                items = current.items.mapIndexed { index, item ->
                                    if (index == editItem) {
                                        item.copy(cells = item.cells + (key to editInput.trim()), needsReview = true, corrected = true)
                                    } else {
                                        item
                                    }
                                },
                                reviewed = false,
                            )
                        }
                        persistInvoice(
                            busy = busy,
                            coroutineScope = coroutineScope,
                            saving = { saving } to { saving = it },
                            verification = { verification } to { verification = it },
                            error = { analysisError } to { analysisError = it },
                            onSend = onSend,
                            storage = storage,
                            document = document,
                            analysis = { analysis } to { analysis = it },
                            editKey = { editKey } to { editKey = it },
                            updated = updated,
                            closeEditor = true,
                        )
                    },
                ) { Text(if (saving) "Saving…" else "Save") }
            },
            dismissButton = {
                TextButton(onClick = { editKey = null }, enabled = !saving) { Text("Cancel") }
            },
        )
    }
}

/**
 * Returns the columns shown on one item card. With showAll every column is shown; otherwise
 * description, quantity and amount, plus any column filled in this or any other item.
 */
private fun visibleItemColumns(
    all: Iterable<String>,
    items: List<InvoiceItem>,
    item: InvoiceItem,
    showAll: Boolean,
): List<String> {
    // Turning the input into a list keeps its order and allows it to be returned whole when
    // showAll is set.
    val columns = all.toList()
    if (showAll) return columns
    // For example, with description, quantity, hsn and amount, where only item 2 has an hsn value,
    // hsn is shown on every card so the columns line up.
    return columns.filter { key ->
        key in setOf("description", "quantity", "amount") ||
            items.any { !it.cells[key].isNullOrBlank() } ||
            !item.cells[key].isNullOrBlank()
    }
}

// Validates and stores the updated analysis, then refreshes the OCR comparison for it.
private fun persistInvoice(
    busy: Boolean,
    coroutineScope: CoroutineScope,
    saving: Pair<() -> Boolean, (Boolean) -> Unit>,
    verification: Pair<() -> InvoiceVerification?, (InvoiceVerification?) -> Unit>,
    error: Pair<() -> String?, (String?) -> Unit>,
    onSend: (() -> Unit)?,
    storage: ScanStorage,
    document: ScanDocument,
    analysis: Pair<() -> InvoiceAnalysis?, (InvoiceAnalysis?) -> Unit>,
    editKey: Pair<() -> String?, (String?) -> Unit>,
    updated: InvoiceAnalysis,
    closeEditor: Boolean = false,
    sendAfterSave: Boolean = false,
) {
    // Ignores a request while another save is running or the caller is busy, so repeated taps
    // start only one save.
    if (saving.first() || busy) return
    // These setters run synchronously before the coroutine starts. The UI therefore shows saving,
    // clears old checks and drops the old error straight away.
    saving.second(true)
    verification.second(null)
    error.second(null)
    // The scope comes from the composable, so leaving the screen cancels the save. The finally
    // block still resets saving.
    coroutineScope.launch {
        try {
            // Validation runs outside the IO context, and the validated result, not the raw copy,
            // is both stored and shown.
            val normalized = InvoiceExtractor.validate(updated)
            withContext(Dispatchers.IO) { saveInvoiceBlock(storage, document, normalized) }
            // The displayed analysis changes only after the save succeeds, so a failed save keeps
            // showing the previous values.
            analysis.second(normalized)
            // Verification runs on the saved data. Its result is set before sending, so onSend is
            // only called after both save and check succeed.
            val checked = withContext(Dispatchers.IO) { verifyInvoiceBlock(storage, document) }
            verification.second(checked)
            if (sendAfterSave) onSend?.invoke()
            // The editor closes only on success; after a failure it stays open with the user's
            // input.
            if (closeEditor) editKey.second(null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.second("Could not save invoice details. Your scan is still available; try saving again.")
        } finally {
            // Runs after success, failure or cancellation, so the saving flag never stays set and
            // the controls are enabled again.
            saving.second(false)
        }
    }
}
