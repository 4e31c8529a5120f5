/*
 * Runs the campus network login app in Jetpack Compose. MainActivity hands a SettingsStore to
 * CampusLoginTheme, which wraps CampusLoginApp in a Material theme and supplies a callback that
 * opens the portal page. CampusLoginApp holds all shared state: the current screen, loaded
 * preferences, detected IP, busy text and the result dialog. It passes values and callbacks down
 * to MainScreen or MoreScreen, which report every edit back through persist, so memory and store
 * stay in step. Login and logout run as coroutines on the composition scope, set busyText while
 * they run, and report through showResult, which records the outcome and opens the dialog.
 */
package com.wu.campuslogin.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The store is built from the application context, while the activity itself is passed on
        // so the portal-page callback can start intents from it.
        val store = SettingsStore(applicationContext)
        setContent {
            CampusLoginTheme(store, this)
        }
    }
}

/**
 * The app in its theme, opening the portal page through the given activity. MainActivity and
 * QuickLoginActivity (through LoginContent) both show this.
 */
@Composable
internal fun CampusLoginTheme(store: SettingsStore, activity: ComponentActivity) {
    MaterialTheme {
        // openPortalPage turns the URL into an ACTION_VIEW intent, so the page opens in whichever
        // installed app handles that URL, usually a browser.
        CampusLoginApp(
            store = store,
            openPortalPage = { url ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                activity.startActivity(intent)
            },
        )
    }
}

/**
 * Root composable that owns all app state; the screens below only receive values and callbacks and
 * never change this state directly.
 */
@Composable
internal fun CampusLoginApp(
    store: SettingsStore,
    openPortalPage: (String) -> Unit,
) {
    // remember keeps one PortalRepository across recompositions; a new one is made only if this
    // composable leaves and re-enters the composition.
    val repository = remember { PortalRepository() }
    val scope = rememberCoroutineScope()
    // Only the screen uses rememberSaveable, so it survives activity recreation; the state below
    // uses remember and starts over, with preferences reloaded from the store and any open dialog
    // or busy text lost.
    var screen by rememberSaveable { mutableStateOf(Screen.Main) }
    var preferences by remember { mutableStateOf(store.load()) }
    // Read once when the composable first runs; nothing in this file assigns it again, so it keeps
    // that first address.
    var detectedIp by remember { mutableStateOf(NetworkInfo.currentIpv4Address()) }
    // busyText doubles as the busy flag: a non-blank value disables both the login and logout
    // buttons, shows the progress bar on More and replaces the login button label.
    var busyText by remember { mutableStateOf("") }
    var dialogTitle by remember { mutableStateOf("") }
    var dialogMessage by remember { mutableStateOf("") }
    // The three dialog fields are written together by showResult; dismissing clears only
    // showDialog, so the old title and message stay until the next result.
    var showDialog by remember { mutableStateOf(false) }

    // Single path for preference changes: the state update recomposes the screens and save writes
    // the same value to the store, which happens on every keystroke in the text fields.
    fun persist(updated: AppPreferences) {
        preferences = updated
        store.save(updated)
    }

    // Records an outcome and shows it. lastSuccessAtMillis changes only when success is true, so a
    // failure keeps the previous success time: a success at time T followed by a failure still
    // shows T on the More screen.
    fun showResult(title: String, message: String, account: String, ip: String, success: Boolean) {
        persist(
            preferences.copy(
                lastResultTitle = title,
                lastResultMessage = message,
                lastSubmittedAccount = account,
                lastSubmittedIp = ip,
                lastSuccessAtMillis = if (success) System.currentTimeMillis() else preferences.lastSuccessAtMillis,
            ),
        )
        dialogTitle = title
        dialogMessage = message
        showDialog = true
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = when (screen) {
                            // The title follows the screen; the back button appears only on More
                            // and the More button only on Main, so each screen offers exactly one
                            // way to switch.
                            Screen.Main -> "校园网登录"
                            Screen.More -> "更多"
                        },
                    )
                },
                navigationIcon = {
                    if (screen == Screen.More) {
                        IconButton(onClick = { screen = Screen.Main }) {
                            Text(text = "返回")
                        }
                    }
                },
                actions = {
                    if (screen == Screen.Main) {
                        TextButton(onClick = { screen = Screen.More }) {
                            Text("更多")
                        }
                    }
                },
            )
        },
    ) { innerPadding ->
        when (screen) {
            Screen.Main -> MainScreen(
                modifier = Modifier.padding(innerPadding),
                preferences = preferences,
                busyText = busyText,
                onPreferencesChange = ::persist,
                onLogin = {
                    val defaultIp = detectedIp.ifBlank { preferences.manualIp }
                    val account = preferences.resolvedAccount()
                    scope.launch {
                        // Set first inside the coroutine so both buttons disable and the label
                        // changes while the request runs.
                        busyText = "正在登录"
                        try {
                            val result = repository.login(
                                preferences = preferences,
                                account = account,
                                detectedIp = defaultIp,
                            )
                            showResult(
                                title = "登录完成",
                                message = result,
                                account = account,
                                ip = defaultIp,
                                success = true,
                            )
                        } catch (failure: PortalException) {
                            // Only PortalException is caught here, and its message becomes the
                            // dialog text, with a fixed fallback when the message is null.
                            showResult(
                                title = "登录失败",
                                message = failure.message ?: "发生未知错误",
                                account = account,
                                ip = defaultIp,
                                success = false,
                            )
                        } finally {
                            // The finally block runs on success and on any failure, so the buttons
                            // always re-enable once the request ends.
                            busyText = ""
                        }
                    }
                },
            )

            Screen.More -> MoreScreen(
                modifier = Modifier.padding(innerPadding),
                preferences = preferences,
                detectedIp = detectedIp,
                busyText = busyText,
                onPreferencesChange = ::persist,
                onOpenPortal = remember(openPortalPage) {
                    {
                        // The portal URL is built at tap time from the current preferences and
                        // passes manualIp as the IP, not the auto-detected address.
                        openPortalPage(
                            PortalRepository.buildPortalPageUrl(
                                preferences = preferences,
                                account = preferences.resolvedAccount(),
                                detectedIp = preferences.manualIp,
                            ),
                        )
                    }
                },
                onLogout = {
                    val account = preferences.resolvedAccount()
                    val currentIp = detectedIp.ifBlank { preferences.manualIp }
                    scope.launch {
                        // This exact text also switches the logout button label in MoreScreen, so
                        // the two strings must stay equal.
                        busyText = "退出登录"
                        try {
                            // A non-blank resolved account is sent as logout's second argument;
                            // otherwise the current IP, detected or else manualIp, is sent in its
                            // place.
                            val result = if (account.isNotBlank()) {
                                repository.logout(preferences, account)
                            } else {
                                repository.logout(preferences, currentIp)
                            }
                            showResult(
                                title = "退出完成",
                                message = result,
                                account = account,
                                ip = currentIp,
                                success = true,
                            )
                        } catch (failure: PortalException) {
                            showResult(
                                title = "退出失败",
                                message = failure.message ?: "发生未知错误",
                                account = account,
                                ip = currentIp,
                                success = false,
                            )
                        } finally {
                            busyText = ""
                        }
                    }
                },
            )
        }
    }

    // Drawn after the Scaffold so the dialog sits above whichever screen is showing; both
    // dismissing and the confirm button simply hide it.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = { showDialog = false }) {
                    Text("知道了")
                }
            },
            title = { Text(dialogTitle) },
            text = { Text(dialogMessage) },
        )
    }
}

/**
 * Login form whose only state is the stored preferences: every edit goes straight out through
 * onPreferencesChange, so each field shows the last persisted value.
 */
@Composable
private fun MainScreen(
    preferences: AppPreferences,
    onPreferencesChange: (AppPreferences) -> Unit,
    busyText: String,
    onLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF4F7FB))
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(24.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    value = preferences.username,
                    onValueChange = { onPreferencesChange(preferences.copy(username = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("用户名") },
                    singleLine = true,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Masked on screen only; the value passed to onPreferencesChange is the plain text
                // as typed.
                OutlinedTextField(
                    value = preferences.password,
                    onValueChange = { onPreferencesChange(preferences.copy(password = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("密码") },
                    visualTransformation = PasswordVisualTransformation(),
                )
                Spacer(modifier = Modifier.height(12.dp))
                OperatorSelector(
                    selected = preferences.selectedOperatorId,
                    onSelect = { onPreferencesChange(preferences.copy(selectedOperatorId = it)) },
                )
            }
        }

        // The two equal-weight spacers split the leftover height evenly, so the button sits midway
        // between the card and the bottom edge.
        Spacer(modifier = Modifier.weight(1f))

        // Enabled only while canAttemptLogin() allows it and no login or logout is running.
        Button(
            onClick = onLogin,
            enabled = preferences.canAttemptLogin() && busyText.isBlank(),
            modifier = Modifier
                .fillMaxWidth()
                .height(78.dp),
            shape = RoundedCornerShape(28.dp),
        ) {
            // The gradient Box fills the button and reuses the 28dp corner shape, so the gradient
            // follows the button's rounded outline.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color(0xFF1576F7), Color(0xFF00A6E8)),
                        ),
                        RoundedCornerShape(28.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (busyText.isBlank()) "一键登录" else busyText,
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        Spacer(modifier = Modifier.weight(1f))
    }
}

/**
 * Dropdown picker over AppPreferences.operatorOptions; it reports the chosen id, not the title,
 * and leaves saving it to the caller.
 */
@Composable
private fun OperatorSelector(
    selected: String,
    onSelect: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // An id not found in operatorOptions, such as an empty saved value, leaves the card text
    // empty.
    val selectedTitle = AppPreferences.operatorOptions.firstOrNull { it.id == selected }?.title.orEmpty()
    Column(horizontalAlignment = Alignment.Start) {
        Text(
            text = "运营商",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The Box anchors the DropdownMenu to the card, so the menu opens where the card sits.
        Box(contentAlignment = Alignment.TopStart) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = true },
                shape = RoundedCornerShape(16.dp),
            ) {
                Text(
                    text = selectedTitle,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 18.dp),
                )
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
            ) {
                // Picking an item reports its id and closes the menu; tapping outside closes it
                // without any change.
                AppPreferences.operatorOptions.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.title) },
                        onClick = {
                            onSelect(option.id)
                            expanded = false
                        },
                    )
                }
            }
        }
    }
}

/**
 * Status, logout and editable settings in one scrolling column; every field writes through
 * onPreferencesChange just as the login form does.
 */
@Composable
private fun MoreScreen(
    preferences: AppPreferences,
    detectedIp: String,
    busyText: String,
    onPreferencesChange: (AppPreferences) -> Unit,
    onOpenPortal: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF4F7FB))
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (busyText.isNotBlank()) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        SettingsSection(title = "连接信息") {
            // Shows a placeholder when no address was detected; the rows that follow appear only
            // once a matching value has been stored.
            SettingsRow("自动检测 IP", detectedIp.ifBlank { "未检测到" })
            if (preferences.lastSubmittedAccount.isNotBlank()) {
                SettingsRow("最近提交账号", preferences.lastSubmittedAccount)
            }
            if (preferences.lastSubmittedIp.isNotBlank()) {
                SettingsRow("最近提交 IP", preferences.lastSubmittedIp)
            }
            // Zero means no recorded success and hides the row; a positive value is treated as
            // epoch milliseconds and formatted in the device's default locale.
            if (preferences.lastSuccessAtMillis > 0L) {
                SettingsRow(
                    "最近成功",
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .format(Date(preferences.lastSuccessAtMillis)),
                )
            }
            if (preferences.lastResultTitle.isNotBlank()) {
                SettingsRow("最近结果", preferences.lastResultTitle)
            }
            TextButton(onClick = onOpenPortal) {
                Text("打开认证页")
            }
        }

        SettingsSection(title = "操作") {
            Button(
                onClick = onLogout,
                enabled = busyText.isBlank(),
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
            ) {
                Text(if (busyText == "退出登录") "正在退出" else "退出登录")
            }
        }

        SettingsSection(title = "校园配置") {
            SettingField(
                label = "校园名称",
                value = preferences.campusName,
                onValueChange = { onPreferencesChange(preferences.copy(campusName = it)) },
            )
            SettingField(
                label = "目标 Wi-Fi 名称",
                value = preferences.expectedSsid,
                onValueChange = { onPreferencesChange(preferences.copy(expectedSsid = it)) },
            )
            SettingField(
                label = "网关地址",
                value = preferences.gatewayHost,
                onValueChange = { onPreferencesChange(preferences.copy(gatewayHost = it)) },
            )
            // KeyboardType.Number only picks the soft keyboard; the port, like every field here,
            // is still kept as a free-form string in preferences.
            SettingField(
                label = "网关端口",
                value = preferences.gatewayPort,
                keyboardType = KeyboardType.Number,
                onValueChange = { onPreferencesChange(preferences.copy(gatewayPort = it)) },
            )
            SettingField(
                label = "登录方式",
                value = preferences.loginMethod,
                keyboardType = KeyboardType.Number,
                onValueChange = { onPreferencesChange(preferences.copy(loginMethod = it)) },
            )
            SettingField(
                label = "jsVersion",
                value = preferences.jsVersion,
                onValueChange = { onPreferencesChange(preferences.copy(jsVersion = it)) },
            )
            SettingField(
                label = "账号前缀",
                value = preferences.accountPrefix,
                onValueChange = { onPreferencesChange(preferences.copy(accountPrefix = it)) },
            )
            SettingField(
                label = "自定义后缀（例如 @cmcc，留空用默认值）",
                value = preferences.customSuffix,
                onValueChange = { onPreferencesChange(preferences.copy(customSuffix = it)) },
            )
        }

        SettingsSection(title = "高级参数") {
            // Besides being the fallback IP for login and logout, this value is the only IP used
            // when building the portal page URL.
            SettingField(
                label = "手动 IP",
                value = preferences.manualIp,
                keyboardType = KeyboardType.Number,
                onValueChange = { onPreferencesChange(preferences.copy(manualIp = it)) },
            )
            SettingField(
                label = "用户 MAC",
                value = preferences.manualMac,
                onValueChange = { onPreferencesChange(preferences.copy(manualMac = it)) },
            )
            SettingField(
                label = "AC IP",
                value = preferences.manualAcIp,
                keyboardType = KeyboardType.Number,
                onValueChange = { onPreferencesChange(preferences.copy(manualAcIp = it)) },
            )
            SettingField(
                label = "AC Name",
                value = preferences.manualAcName,
                onValueChange = { onPreferencesChange(preferences.copy(manualAcName = it)) },
            )
        }
    }
}

/**
 * Card with a title and divider above the caller's content, all stacked in one column 12dp apart.
 */
@Composable
private fun SettingsSection(
    title: String,
    content: @Composable () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            HorizontalDivider()
            content()
        }
    }
}

/**
 * Muted label at the left edge and value at the right; Top alignment keeps both level at their
 * first line when the value wraps.
 */
@Composable
private fun SettingsRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = value,
        )
    }
}

/**
 * Shared single-line field; keyboardType defaults to Text and only chooses the keyboard, not which
 * characters are accepted.
 */
@Composable
private fun SettingField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
    )
}
