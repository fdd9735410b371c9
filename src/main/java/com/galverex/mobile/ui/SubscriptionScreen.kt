package com.galverex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.MobileSubscriptionOverviewDto
import com.galverex.mobile.network.OrganizationOverviewDto
import com.galverex.mobile.network.parseApiError

/**
 * The subscription overview: the organization, the plans on offer and each display with its plan
 * and state. A display that is not activated yet offers its activation; nothing is bought here.
 */
@Composable
fun SubscriptionScreen(onBack: () -> Unit, onActivateDisplay: (String) -> Unit) {
    val api = remember { ApiClient.create() }
    var organization by remember { mutableStateOf<OrganizationOverviewDto?>(null) }
    var overview by remember { mutableStateOf<MobileSubscriptionOverviewDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        runCatching { api.organization().data to api.mobileSubscription().data }
            .onSuccess { (org, sub) -> organization = org; overview = sub ?: MobileSubscriptionOverviewDto() }
            .onFailure { error = it.parseApiError() }
    }

    Scaffold(topBar = { ControlsTopBar("Subscription", onBack) }, containerColor = Neon.background) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            organization?.let { Text(it.name, color = Neon.text, style = MaterialTheme.typography.titleMedium) }
            overview?.let { data ->
                if (data.plans.isNotEmpty()) {
                    Text("Plans", color = Neon.titleSoft, style = MaterialTheme.typography.titleSmall)
                    data.plans.forEach { plan ->
                        Row(Modifier.fillMaxWidth()) {
                            Text(plan.label, color = Neon.text, modifier = Modifier.weight(1f))
                            plan.priceLabel?.let { Text(it, color = Neon.textDim) }
                        }
                    }
                }
                Text("Displays", color = Neon.titleSoft, style = MaterialTheme.typography.titleSmall)
                if (data.devices.isEmpty()) Text("No displays yet.", color = Neon.textDim)
                data.devices.forEach { d ->
                    Card(colors = CardDefaults.cardColors(containerColor = Neon.card), modifier = Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(d.name, color = Neon.text, fontWeight = FontWeight.SemiBold)
                                Text(
                                    listOfNotNull(d.planLabel, d.subscriptionStatusLabel ?: d.subscriptionStatus).joinToString(" · "),
                                    color = Neon.textDim,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            if (!d.activated) Button(onClick = { onActivateDisplay(d.id) }) { Text("Activate") }
                        }
                    }
                }
            }
        }
    }
}
