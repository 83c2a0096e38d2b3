package unnamed

import kotlinx.coroutines.CoroutineScope

/**
 * Lists the cached items: the names of the files in the source's cache folder.
 */
class CachedItemsTask(
    private val source: CachedItemsSource,
    previous: Any?,
    id: Int
) : suspend (CoroutineScope) -> List<String> {

    override suspend fun invoke(scope: CoroutineScope): List<String> =
        source.cacheDir.list().orEmpty().asList()
}
