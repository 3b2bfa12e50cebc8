/*
 * Part of the stand-in for the host API of 002_ext (its maker's, not fetched): only the members
 * that 002_ext calls, doing the real work.
 */
package liquibase.ext.mongodb.statement;

import com.mongodb.MongoClientSettings;

import org.bson.UuidRepresentation;
import org.bson.codecs.UuidCodec;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;

public final class BsonUtils {

    private BsonUtils() {
    }

    /** The driver's codecs, with UUIDs written in the standard binary representation. */
    public static CodecRegistry uuidCodecRegistry() {
        return CodecRegistries.fromRegistries(
                CodecRegistries.fromCodecs(new UuidCodec(UuidRepresentation.STANDARD)),
                MongoClientSettings.getDefaultCodecRegistry());
    }
}
