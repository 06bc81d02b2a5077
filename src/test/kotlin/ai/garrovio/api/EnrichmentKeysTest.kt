/*
 * Exercises EnrichmentKeysClient over the shared http client. Keys are created under two
 * providers, then listed, counted, renamed, given roles and deleted, and each result is checked
 * against what later reads return. The first test depends on call order, since each listing
 * expects the earlier creations, rename and deletion to be visible.
 */
package ai.garrovio.api

import ai.garrovio.api.clients.EnrichmentKeysClient
import ai.garrovio.enrichment.domain.apikey.CreateEnrichmentApiKeyDTO
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyProvider
import ai.garrovio.enrichment.domain.apikey.UpdateEnrichmentApiKeyDTO
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.Role
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class EnrichmentKeysTest : StandInTest() {
    /**
     * Built lazily, on first use inside a test rather than when the test class is constructed.
     */
    private val keys by lazy { EnrichmentKeysClient(http) }

    @Test
    fun `keys are kept per provider`() = runBlocking {
        val acme = EnrichmentProviderId("acme")
        val free = keys.createEnrichmentKey(CreateEnrichmentApiKeyDTO(acme, "free", "k1"))
        val other = keys.createEnrichmentKey(CreateEnrichmentApiKeyDTO(EnrichmentProviderId("zeta"), "other", "k2"))
        // The listing is expected in creation order.
        assertEquals(listOf(free, other), keys.allEnrichmentKeys())
        assertEquals(emptyList(), keys.getPaidEnrichmentKeys())
        // Provider acme holds one key at this point, so its entry carries the count 1 and is
        // expected first.
        assertEquals(EnrichmentApiKeyProvider(acme, 1), keys.allNotEmptyProviders().first())
        val renamed = keys.updateEnrichmentKey(UpdateEnrichmentApiKeyDTO(free.id, "main"))
        assertEquals(listOf(renamed), keys.getEnrichmentKeys(acme))
        val reader = Role("ann", "READ")
        // setPermissions answers the resulting permissions; adding one role to a key that has none
        // yields exactly that role.
        assertEquals(listOf(reader), keys.setPermissions(free.id, PermissionsDelta(added = listOf(reader))).roles)
        assertEquals(listOf(reader), keys.getPermissions(free.id)?.roles)
        keys.deleteEnrichmentKey(free.id)
        assertEquals(listOf(other), keys.allEnrichmentKeys())
        // Two keys were created and one was deleted, which leaves a count of 1.
        assertEquals(1, keys.allEnrichmentKeysCount())
    }

    @Test
    fun `permissions that cannot be read are null`() = runBlocking {
        // An unknown id and an id containing a slash are both expected to read as null rather than
        // throw.
        assertNull(keys.getPermissions(EnrichmentApiKeyId("404")))
        assertNull(keys.getPermissions(EnrichmentApiKeyId("no/such")))
    }
}
