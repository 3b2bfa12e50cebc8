/*
 * Turns the read's feeds into partitions: a full refresh stream is snapshotted; an incremental
 * stream is snapshotted on the first sync, after a re-sync or while its snapshot is unfinished; the
 * global feed reads the change stream of every incremental stream.
 */
package io.calrovo.integrations.source.mongodb.read.partition

import io.calrovo.cdk.read.Feed
import io.calrovo.cdk.read.GlobalFeed
import io.calrovo.cdk.read.PartitionsCreator
import io.calrovo.cdk.read.PartitionsCreatorFactory
import io.calrovo.cdk.read.StreamFeed
import io.calrovo.integrations.source.mongodb.discover.MongoDbMetaFieldDecorator
import io.calrovo.integrations.source.mongodb.read.cdc.MongoDbChangeStreamPartition
import io.calrovo.integrations.source.mongodb.read.record.MongoDbSharedState
import io.calrovo.integrations.source.mongodb.read.snapshot.MongoDbSnapshotPartition
import io.calrovo.protocol.models.v0.SyncMode
import jakarta.inject.Singleton

@Singleton
class MongoDbPartitionsCreatorFactory(private val sharedState: MongoDbSharedState) : PartitionsCreatorFactory {
    private val metaFieldDecorator = MongoDbMetaFieldDecorator()

    override fun make(feed: Feed): PartitionsCreator? =
        when (feed) {
            is StreamFeed ->
                if (feed.syncMode == SyncMode.FULL_REFRESH) {
                    // A finished full refresh starts over; an interrupted one goes on after its last _id.
                    val state = feed.state?.takeUnless { MongoDbSnapshotPartition.completed(it) }
                    PartitionsCreator { listOf(MongoDbSnapshotPartition(sharedState, feed.copy(state = state), feed.stream, null)) }
                } else {
                    val start = sharedState.changeStreamStart
                    val state = if (start.resync) null else feed.state
                    if (MongoDbSnapshotPartition.completed(state)) {
                        null
                    } else {
                        val meta = metaFieldDecorator.values(start.position, deleted = false)
                        PartitionsCreator { listOf(MongoDbSnapshotPartition(sharedState, feed.copy(state = state), feed.stream, meta)) }
                    }
                }
            is GlobalFeed -> PartitionsCreator { listOf(MongoDbChangeStreamPartition(sharedState, feed, metaFieldDecorator)) }
        }
}
