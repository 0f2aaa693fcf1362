/*
 * Persists JMS messages as one Java-serialized file per message, named by its JMS message ID,
 * under a directory, and mirrors them in an in-memory map. The constructor creates the directory
 * and reloads the readable files into the map. storeMessage and removeMessage are synchronized and
 * keep the file and the map entry in step, while getStoredMessages only copies the map.
 */
package com.alvero.jms.engine.impl.messagestore;

import com.alvero.jms.engine.models.IJMSMessageStore;

import jakarta.jms.Message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileMessageStore implements IJMSMessageStore {

    private static final Logger _logger = LoggerFactory.getLogger(FileMessageStore.class);

    private final ConcurrentHashMap<String, Message> _cachedMessages = new ConcurrentHashMap<>();

    private String _storagePath;
    private Path _storageDirectory;

    public FileMessageStore(String storagePath) throws Exception {
        this._storagePath = Paths.get(storagePath).toAbsolutePath().toString();
        _logger.info("FileMessageStore initialized with storage path: " + this._storagePath);
        Files.createDirectories(Paths.get(this._storagePath));
        this._storageDirectory = Paths.get(this._storagePath);
        loadMessagesFromPath();
    }


    /**
     * The file is written before the map is updated, so a failed write leaves the map unchanged;
     * the error is logged and rethrown. Storing an ID that already exists overwrites both its file
     * and its map entry.
     */
    @Override
    public synchronized void storeMessage(Message message) throws Exception {
        try {
            String messageId = message.getJMSMessageID();

            // 1. Store to disk
            Path filePath = resolveMessagePath(messageId);
            // newOutputStream creates or truncates the file before writeObject runs, so a failed
            // serialization can leave a partial file, which the next startup fails to read and
            // deletes.
            try (ObjectOutputStream oos = new ObjectOutputStream(Files.newOutputStream(filePath))) {
                oos.writeObject(message);
                _logger.debug("Stored message with ID: " + messageId + " to disk in path " + filePath.toAbsolutePath().toString());
            }

            // 2. Store in memory cache, only once the message is on disk
            _cachedMessages.put(messageId, message);
            _logger.debug("Stored message with ID: " + messageId);

        } catch (Exception e) {
            _logger.error("Error storing message: " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * The map entry is dropped first; if resolving or deleting then throws, the file survives and
     * the next construction loads it again.
     */
    @Override
    public synchronized void removeMessage(Message message) throws Exception {
        try {
            String messageId = message.getJMSMessageID();

            // 1. Remove from memory cache
            _cachedMessages.remove(messageId);

            // 2. Remove from disk
            Path filePath = resolveMessagePath(messageId);
            Files.deleteIfExists(filePath);
            _logger.debug("Removed message with ID: " + messageId + " from disk");

        } catch (Exception e) {
            _logger.error("Error removing message: " + e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public List<Message> getStoredMessages() throws Exception {
        return new ArrayList<>(_cachedMessages.values());
    }

    private Path resolveMessagePath(String messageId) throws IOException {
        Path baseDirectory = _storageDirectory.normalize();
        Path filePath = baseDirectory.resolve(messageId).normalize();
        // With base /data/store, ID ../x normalizes to /data/x and fails startsWith, and ID .
        // normalizes to the base and fails the equality test; startsWith compares whole path
        // components, so /data/store2 also fails.
        if (!filePath.startsWith(baseDirectory) || filePath.equals(baseDirectory)) {
            throw new IOException("Invalid message ID for storage path: " + messageId);
        }
        return filePath;
    }

    /**
     * Listing errors are only logged, so construction still succeeds with whatever was loaded.
     */
    private void loadMessagesFromPath() {
        try {
            try (Stream<Path> files = Files.list(_storageDirectory)) {
                files.filter(Files::isRegularFile)
                        .forEach(this::loadMessageFile);
            }

            _logger.info("Loaded " + _cachedMessages.size() + " messages from disk");
        } catch (IOException e) {
            _logger.error("Failed to load messages from disk", e);
        }
    }

    /**
     * The map key is the ID inside the deserialized message, not the file name; any read, cast or
     * ID failure counts as corruption and the file is deleted.
     */
    private void loadMessageFile(Path filePath) {
        try (ObjectInputStream ois = new ObjectInputStream(Files.newInputStream(filePath))) {
            Message message = (Message) ois.readObject();
            String messageId = message.getJMSMessageID();
            _cachedMessages.put(messageId, message);
        } catch (Exception e) {
            _logger.warn("Failed to load message file: " + filePath, e);
            // Delete corrupted files
            try {
                Files.deleteIfExists(filePath);
            } catch (IOException ex) {
                _logger.warn("Failed to delete corrupted message file", ex);
            }

        }
    }

}
