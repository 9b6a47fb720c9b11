package com.evdevik.routersync.windows

import com.evdevik.routersync.core.ProLicense

// Body run on the IO dispatcher when fetching the revoked list.
private suspend fun revokedFetchBlock(): List<String> = ProLicense.fetchRevoked()
