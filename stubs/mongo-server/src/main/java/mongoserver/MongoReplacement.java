/*
 * Stand-in for a MongoDB server, used by every program, start and test in this repository.
 * The work is done by de.bwaldvogel:mongo-java-server with its memory backend and the oplog on
 * (change streams need it). Two things are added for the MongoDB 5.x Java driver: the server
 * reports version 4.2 (wire version 8), and it answers `hello` as it answers isMaster.
 */
package mongoserver;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.util.List;

public final class MongoReplacement {

    static final MongoVersion VERSION = new MongoVersion() {
        @Override
        public List<Integer> getVersionArray() {
            return List.of(4, 2, 0);
        }

        @Override
        public int getWireVersion() {
            return 8;
        }
    };

    private MongoReplacement() {
    }

    /** Starts a server on the given port of this machine (0 picks a free one). */
    public static MongoServer start(int port) {
        MemoryBackend backend = new MemoryBackend() {
            @Override
            public Document handleCommand(Channel channel, String database, String command, Document query) {
                return super.handleCommand(channel, database, "hello".equalsIgnoreCase(command) ? "isMaster" : command, query);
            }
        };
        backend.version(VERSION);
        backend.enableOplog();
        MongoServer server = new MongoServer(backend);
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("MongoDB replacement listening on " + server.getLocalAddress());
        Thread.currentThread().join();
    }
}
