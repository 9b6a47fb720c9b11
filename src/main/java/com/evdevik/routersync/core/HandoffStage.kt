package com.evdevik.routersync.core

/** The four stages of a hand-off, in the order they run. */
enum class HandoffStage { NETWORK, ROUTER_WIFI, SENDING, ONLINE }
