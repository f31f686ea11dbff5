/*
 * Starts a real one-node Kafka broker in KRaft mode as a child Java process and waits until it
 * answers. The broker uses a fresh directory and the test class path minus the test classes. start
 * is guarded so the broker starts once per JVM, and a shutdown hook stops it. records reads the
 * configured topic from its start and keeps the records whose content holds a marker, which lets
 * each test find its own records among earlier runs'. json then parses the JSON text held in a
 * record's content.
 */
package com.ai.aif.log4x;

import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * A real one-node Kafka broker (KRaft) on 127.0.0.1:19092, forked from the test class path
 * without the test classes, started once per JVM and stopped when the JVM exits. Its main starts
 * one for the example and waits.
 */
public final class KafkaBroker {

    /**
     * The broker's only client listener; the controller listens on the next port, 19093.
     */
    static final String SERVERS = "127.0.0.1:19092";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Set once by start and reused, so later calls and the shutdown hook see the same process.
     */
    private static Process broker;

    private KafkaBroker() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Kafka broker on " + SERVERS + ", Ctrl+C stops it");
        // Blocks until the broker process exits, which Ctrl+C brings about through the shutdown
        // hook.
        broker.waitFor();
    }

    /**
     * Synchronized with the null check, so concurrent or repeated calls from several test classes
     * start only one broker.
     */
    static synchronized void start() throws Exception {
        if (broker != null) {
            return;
        }
        // A random directory per start keeps storage from earlier runs from being reused.
        File dir = new File("target/kafka-" + UUID.randomUUID()).getAbsoluteFile();
        dir.mkdirs();
        File config = new File(dir, "server.properties");
        try (Writer out = new FileWriter(config)) {
            // One node holds both roles and votes alone, so every replication factor and the
            // minimum in-sync replica count must be 1; num.partitions=1 puts any auto-created
            // topic in one partition, which records relies on.
            out.write("process.roles=broker,controller\nnode.id=1\n"
                    + "controller.quorum.voters=1@127.0.0.1:19093\n"
                    + "listeners=PLAINTEXT://" + SERVERS + ",CONTROLLER://127.0.0.1:19093\n"
                    + "advertised.listeners=PLAINTEXT://" + SERVERS + "\n"
                    + "controller.listener.names=CONTROLLER\n"
                    + "listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT\n"
                    + "log.dirs=" + new File(dir, "data").getPath().replace('\\', '/') + "\n"
                    + "offsets.topic.replication.factor=1\ntransaction.state.log.replication.factor=1\n"
                    + "transaction.state.log.min.isr=1\nnum.partitions=1\n");
        }
        File log = new File(dir, "broker.log");
        // KRaft storage must be formatted with a cluster id before the broker starts; a random id
        // goes with the fresh directory.
        Process format = java(dir, log, "kafka.tools.StorageTool", "format", "-t", UUID.randomUUID().toString(),
                "-c", config.getPath());
        // A non-zero exit stops start early; the tool's output is in broker.log.
        if (format.waitFor() != 0) {
            throw new IllegalStateException("formatting the broker's storage failed, see " + log);
        }
        broker = java(dir, log, "kafka.Kafka", config.getPath());
        // destroy asks the process to stop, and the wait gives it up to 20 s before the JVM exits
        // anyway.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            broker.destroy();
            try {
                broker.waitFor(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        Properties props = new Properties();
        props.put("bootstrap.servers", SERVERS);
        try (Admin admin = Admin.create(props)) {
            // Returns only once the broker answers a metadata request; after 90 s get throws and
            // start fails.
            admin.describeCluster().nodes().get(90, TimeUnit.SECONDS);
        }
    }

    /**
     * Reads the topic from its start until count records whose content holds marker have come,
     * or 30 seconds have passed, and gives those records.
     */
    static List<JsonNode> records(String marker, int count) throws IOException {
        Properties props = new Properties();
        props.put("bootstrap.servers", SERVERS);
        List<JsonNode> found = new ArrayList<JsonNode>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(props, new StringDeserializer(),
                new StringDeserializer())) {
            // Partition 0 only, which covers the whole topic because the broker creates topics
            // with one partition.
            TopicPartition partition = new TopicPartition(Log4xManager.config().getKafkaTopic(), 0);
            consumer.assign(Collections.singletonList(partition));
            // Reading from the start includes records sent before this consumer existed, which is
            // usual since logging happens first.
            consumer.seekToBeginning(Collections.singletonList(partition));
            long deadline = System.currentTimeMillis() + 30000;
            // A poll can return several matches, so the list may end with more than count records.
            while (found.size() < count && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    JsonNode log = MAPPER.readTree(record.value());
                    // Matches on the content text, which for a jsonlog holds the escaped JSON with
                    // the message in it.
                    if (log.get("content").asText().contains(marker)) {
                        found.add(log);
                    }
                }
            }
        }
        return found;
    }

    /**
     * The JSON record carried in a "jsonlog" Log's content.
     */
    static JsonNode json(JsonNode log) throws IOException {
        return MAPPER.readTree(log.get("content").asText());
    }

    /**
     * Runs a class with this JVM's own java binary in dir, appending both stdout and stderr to the
     * log file.
     */
    private static Process java(File dir, File log, String... args) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(classPath());
        Collections.addAll(command, args);
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
    }

    /**
     * The test class path less the test classes, so that the broker loads none of their logging
     * configurations. Under exec:java it is the class loader's, not java.class.path.
     */
    private static String classPath() {
        List<String> entries = new ArrayList<String>();
        ClassLoader loader = KafkaBroker.class.getClassLoader();
        // Java 8's application class loader is a URLClassLoader; on later JVMs the else branch
        // reads java.class.path instead.
        if (loader instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) loader).getURLs()) {
                entries.add(new File(url.getPath()).getPath());
            }
        } else {
            Collections.addAll(entries, System.getProperty("java.class.path").split(File.pathSeparator));
        }
        StringBuilder buf = new StringBuilder();
        for (String entry : entries) {
            // Slashes are normalized first so the check also works with Windows separators; the
            // test resources, copied into test-classes, thus stay out of the broker's class path.
            if (!entry.replace('\\', '/').endsWith("target/test-classes")) {
                buf.append(buf.length() > 0 ? File.pathSeparator : "").append(entry);
            }
        }
        return buf.toString();
    }
}
