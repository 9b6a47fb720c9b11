package com.evdevik.routersync.windows

import com.evdevik.routersync.core.ProLicense

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetch the revoked list on the IO dispatcher, off the Compose UI thread.
internal suspend fun fetchRevokedLicenses(): List<String> = withContext(Dispatchers.IO) { ProLicense.fetchRevoked() }
