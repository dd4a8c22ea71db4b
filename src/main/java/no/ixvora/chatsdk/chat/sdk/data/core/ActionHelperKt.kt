package no.ixvora.chatsdk.chat.sdk.data.core
