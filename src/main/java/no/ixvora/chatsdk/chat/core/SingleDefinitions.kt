@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package no.ixvora.chatsdk.chat.core

import org.koin.core.definition.BeanDefinition
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.module.Module

// Builds a single-instance factory and indexes it under its primary type, as Module.single does
internal object SingleDefinitions {
    fun <T> createSingleInstance(definition: BeanDefinition<T>, module: Module): SingleInstanceFactory<T> {
        val factory = SingleInstanceFactory(definition)
        module.indexPrimaryType(factory)
        return factory
    }
}
