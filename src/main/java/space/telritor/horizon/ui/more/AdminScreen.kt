/*
 * Shows the owner's admin panel: it checks the session role first, then gets an AdminViewModel
 * built from the container and session, collects its state and lays out cards from the loaded
 * overview in one lazy list. Refresh, switch, invite-save and row actions all call the view model,
 * and its state flow drives every redraw. The screen itself keeps only two local values, the
 * pause-dialog flag and the invite text draft. ProviderRow and UserRow are internal, so other code
 * in the module can call them.
 */
package space.telritor.horizon.ui.more

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import space.telritor.horizon.AppContainer
import space.telritor.horizon.core.auth.SessionBundle
import space.telritor.horizon.core.model.AdminOverview
import space.telritor.horizon.core.model.ProviderDto
import space.telritor.horizon.core.model.UserDto
import space.telritor.horizon.ui.components.ConfirmDialog
import space.telritor.horizon.ui.components.HorizonCard
import space.telritor.horizon.ui.components.Pill
import space.telritor.horizon.ui.components.SectionLabel
import space.telritor.horizon.ui.components.StatTile
import space.telritor.horizon.ui.components.formatCompact
import space.telritor.horizon.ui.components.formatNumber
import space.telritor.horizon.ui.theme.amber
import space.telritor.horizon.ui.theme.bg
import space.telritor.horizon.ui.theme.brand
import space.telritor.horizon.ui.theme.faint
import space.telritor.horizon.ui.theme.mint
import space.telritor.horizon.ui.theme.muted
import space.telritor.horizon.ui.theme.panel
import space.telritor.horizon.ui.theme.red
import space.telritor.horizon.ui.theme.text

@Composable
fun AdminScreen(
    container: AppContainer,
    session: SessionBundle,
    onBack: () -> Unit,
) {
    // The role check comes before the view model is requested, so a non-owner session only sees
    // the notice and never constructs AdminViewModel; the early return ends this composable there.
    if (session.user.role != "owner") {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text("Owner only", style = MaterialTheme.typography.headlineMedium, color = text)
            Text("This account is a member. Ask the owner for access.", color = muted)
        }
        return
    }

    // On later recompositions viewModel hands back the instance already stored for this owner, so
    // the factory arguments only matter the first time.
    val model: AdminViewModel = viewModel(factory = AdminViewModelFactory(container, session))
    // The State holder is kept as well as its delegated value because it is passed on to the
    // providers and accounts items below.
    val state = model.state.collectAsStateWithLifecycle()
    val s by state
    // Held with remember, not rememberSaveable, so an open dialog does not survive a configuration
    // change.
    var pauseDialog by remember { mutableStateOf(false) }
    val invites = s.overview?.config?.invites
    // Keyed on the loaded invite string: when a load brings a different value, the draft resets to
    // it and unsaved edits are lost. While the overview is null the key is null and the draft
    // starts empty.
    var inviteDraft by remember(invites) { mutableStateOf(invites.orEmpty()) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("Back", color = muted) }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { model.load() }) { Text("Refresh", color = brand) }
            }
        }

        // Error and notice are separate items, so both can show at once.
        s.error?.let { error ->
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(error, color = red, modifier = Modifier.weight(1f))
                    TextButton(onClick = { model.load() }) { Text("Retry", color = brand) }
                }
            }
        }
        s.notice?.let { notice -> item { Text(notice, color = mint) } }

        val overview = s.overview
        // Loading with no overview shows the placeholder. An overview that is already loaded stays
        // on screen during a reload, with busy set. If there is no overview and no load is
        // running, for example after a failed first load, nothing appears below the header and the
        // error row.
        when {
            s.loading && overview == null -> item { Text("Loading…", color = muted) }
            overview != null -> {
                item { StatsGrid(overview) }
                item {
                    RuntimeCard(
                        overview = overview,
                        busy = s.loading,
                        invites = inviteDraft,
                        onInvitesChange = { inviteDraft = it },
                        // Turning inference off asks for confirmation first.
                        onKillSwitch = { on -> if (on) pauseDialog = true else model.setKillSwitch(false) },
                        onSignup = { open -> model.setSignupOpen(open) },
                        onSaveInvites = { model.saveInvites(inviteDraft) },
                    )
                }
                // Both items get the same model and state holder, so they act on the view model
                // and read its latest state.
                item { with(AdminProvidersItem(overview, model, state)) { invoke() } }
                item { with(AdminAccountsItem(overview, model, state)) { invoke() } }
                item {
                    HorizonCard {
                        SectionLabel("Today")
                        Text("${formatCompact(overview.today.tokens)} tokens", color = muted)
                    }
                }
                AdminAuditItem(overview)
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }

    // The dialog sits outside the list, so scrolling cannot remove it. Dismissing only clears the
    // flag; the switch still shows overview.config.killSwitch, so it stays off.
    if (pauseDialog) {
        ConfirmDialog(
            title = "Pause all inference?",
            body = "Every key gets 503 on the next request. The switch takes effect immediately.",
            confirmLabel = "Pause inference",
            destructive = true,
            onConfirm = {
                pauseDialog = false
                model.setKillSwitch(true)
            },
            onDismiss = { pauseDialog = false },
        )
    }
}

@Composable
private fun StatsGrid(overview: AdminOverview) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatTile("Accounts", formatNumber(overview.totals.users.toLong()), "${overview.totals.activeUsers} active", modifier = Modifier.weight(1f))
            StatTile("Keys", formatNumber(overview.totals.keys.toLong()), "ever issued", modifier = Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Shows up/enabled and turns amber only when fewer are up than enabled: 3/4 is amber,
            // 4/4 is mint, and 0/0 is mint.
            StatTile(
                "Providers",
                "${overview.totals.providersUp}/${overview.totals.providersEnabled}",
                "healthy",
                color = if (overview.totals.providersUp < overview.totals.providersEnabled) amber else mint,
                modifier = Modifier.weight(1f),
            )
            // The kill-switch flag picks this tile's value, subtitle and colour together.
            StatTile(
                "Inference",
                if (overview.config.killSwitch) "Paused" else "Live",
                if (overview.config.killSwitch) "kill switch on" else "all keys",
                color = if (overview.config.killSwitch) red else mint,
                modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatTile("Today", formatCompact(overview.today.tokens), "tokens", modifier = Modifier.weight(1f))
            StatTile("Signup", if (overview.config.signupOpen) "Open" else "Invite", "new accounts", modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun RuntimeCard(
    overview: AdminOverview,
    busy: Boolean,
    invites: String,
    onInvitesChange: (String) -> Unit,
    onKillSwitch: (Boolean) -> Unit,
    onSignup: (Boolean) -> Unit,
    onSaveInvites: () -> Unit,
) {
    HorizonCard {
        SectionLabel("Runtime switches")
        Spacer(Modifier.height(8.dp))
        SwitchRow(
            title = "Kill switch",
            subtitle = "Reject every completion with 503.",
            checked = overview.config.killSwitch,
            enabled = !busy,
            onCheckedChange = onKillSwitch,
        )
        SwitchRow(
            title = "Open signup",
            subtitle = "Off means invite-only; the owner always works.",
            checked = overview.config.signupOpen,
            enabled = !busy,
            onCheckedChange = onSignup,
        )
        Spacer(Modifier.height(8.dp))
        Text("Invite allowlist", color = muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(6.dp))
        // The text is not parsed or checked here; whatever is typed is what onSaveInvites sends
        // through saveInvites.
        OutlinedTextField(
            value = invites,
            onValueChange = onInvitesChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(
                    "Emails, comma-separated",
                    color = muted,
                )
            },
            maxLines = 4,
            minLines = 2,
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = onSaveInvites,
            enabled = !busy,
            colors = ButtonDefaults.buttonColors(containerColor = brand, contentColor = bg),
        ) {
            // The label follows the shared loading flag, so it reads "Saving…" while any request is
            // pending, including a plain refresh.
            SaveButtonLabel(busy)
        }
    }
}

@Composable
private fun SwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = text)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = muted)
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = bg,
                checkedTrackColor = mint,
                uncheckedThumbColor = muted,
                uncheckedTrackColor = panel,
            ),
        )
    }
}

@Composable
internal fun ProviderRow(dto: ProviderDto) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                dto.label.ifBlank { dto.id },
                style = MaterialTheme.typography.bodyMedium,
                color = text,
            )
            Text(
                buildString {
                    append("${dto.latencyMs}ms")
                    if (dto.budgetLimit > 0) append(" · ${formatCompact(dto.usedDay.toLong())}/${formatCompact(dto.budgetLimit.toLong())} ${dto.budgetUnit}")
                    if (dto.lastError.isNotBlank()) append(" · ${dto.lastError.take(40)}")
                },
                style = MaterialTheme.typography.labelSmall,
                color = faint,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Disabled wins over status: a disabled provider reporting "up" still shows a faint "off".
        // Any status other than "up" or "degraded", including blank, counts as down. This when and
        // the Pill text below must list the cases in the same order.
        val color = when {
            !dto.enabled -> faint
            dto.status == "up" -> mint
            dto.status == "degraded" -> amber
            else -> red
        }
        Pill(
            text = when {
                !dto.enabled -> "off"
                dto.status == "up" -> "up"
                dto.status == "degraded" -> "degraded"
                else -> "down"
            },
            color = color,
            solid = true,
        )
    }
}

@Composable
internal fun UserRow(
    user: UserDto,
    busy: Boolean,
    onToggleStatus: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                user.name.ifBlank { user.email },
                style = MaterialTheme.typography.bodyMedium,
                color = text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(user.email, style = MaterialTheme.typography.labelSmall, color = faint, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        Pill(user.role, color = if (user.role == "owner") mint else brand)
        Spacer(Modifier.width(6.dp))
        // A null status is shown as "active". Only the exact string "disabled" counts as disabled;
        // any other value gets the muted colour and a Disable button.
        Pill(user.status ?: "active", color = if (user.status == "disabled") red else muted)
        // Owner rows get no toggle, so an owner account cannot be disabled from this list.
        if (user.role != "owner") {
            // Disabled while busy, so there is no second toggle while a request is pending.
            TextButton(onClick = onToggleStatus, enabled = !busy) {
                Text(
                    if (user.status == "disabled") "Enable" else "Disable",
                    color = if (user.status == "disabled") mint else red,
                )
            }
        }
    }
}
