/*
 * Queues log records and sends them as JSON strings to one Kafka topic from a single daemon
 * thread. It also holds each thread's trace and transaction state. writeLog only offers to a
 * bounded queue. The sender thread first builds the producer from the config, then polls the queue
 * until closed is set. The shutdown hook sets closed, waits for the sender, sends what is still
 * queued within a deadline and closes the producer. Each thread's Trace gets a fresh id plus the
 * host name, app name and the container id read once per class load.
 */
package com.ai.aif.log4x;

import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.JsonProcessingException;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.util.RuntimeUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * 日志客户端：把日志以JSON发送到Kafka主题，并持有每个线程的调用链与交易上下文。
 * <p>
 * The appenders call {@link #writeLog(Log)} inside their frameworks' locks, and the Kafka client
 * logs through those same frameworks, so writeLog only queues: one daemon thread creates the
 * producer and sends, and a shutdown hook sends what is still queued and closes the producer.
 * </p>
 */
public class Log4xClient {

    /**
     * Records beyond this many waiting are dropped rather than held while Kafka is unreachable.
     */
    private static final int QUEUE_CAPACITY = 10000;

    /**
     * How long the shutdown hook and one send may wait on Kafka.
     */
    private static final long WAIT_MILLIS = 5000;

    /**
     * Lowercase hex only, exactly 64 digits in a row; the first such run in the file wins.
     */
    private static final Pattern CONTAINER_ID = Pattern.compile("[0-9a-f]{64}");

    /**
     * Read once when the class initializes, so every Trace in this JVM carries the same value.
     */
    private static final String DOCKER_ID = readContainerId();

    private final Log4xConfig config;

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Bounded, so offer fails at once instead of blocking the caller when QUEUE_CAPACITY records
     * are waiting.
     */
    private final BlockingQueue<Log> queue = new LinkedBlockingQueue<Log>(QUEUE_CAPACITY);

    /**
     * One Trace per thread, created on that thread's first get and kept for the thread's life.
     */
    private final ThreadLocal<Trace> traces;

    private final ThreadLocal<TransactionContext> contexts = ThreadLocal.withInitial(TransactionContext::new);

    private final Thread sender;

    /**
     * Volatile so that the sender loop sees the shutdown hook's write and stops within one poll
     * timeout.
     */
    private volatile boolean closed;

    /**
     * Written by the sender thread and read by the shutdown hook, hence volatile; stays null if
     * building the producer failed or has not happened yet.
     */
    private volatile Producer<String, String> producer;

    Log4xClient(Log4xConfig config) {
        this.config = config;
        // A UUID's 36 characters minus its four hyphens give a 32-character trace id.
        traces = ThreadLocal.withInitial(() -> new Trace(UUID.randomUUID().toString().replace("-", ""),
                RuntimeUtils.getCurrServerName(), config.getAppName(), DOCKER_ID));
        // The producer is built on this thread, not in the constructor, so creating the client
        // never waits on Kafka.
        sender = new Thread(this::sendQueued, "log4x-sender");
        // Daemon, so a still-polling sender never keeps the JVM from exiting; the shutdown hook
        // then takes over.
        sender.setDaemon(true);
        sender.start();
        Runtime.getRuntime().addShutdownHook(new Thread(this::close, "log4x-shutdown"));
    }

    /**
     * 发送日志：只入队，不等待Kafka
     */
    public void writeLog(Log log) {
        // When QUEUE_CAPACITY records already wait, offer returns false and the record is dropped;
        // the caller never blocks.
        queue.offer(log);
    }

    /**
     * 当前线程的调用链，首次取用时创建
     */
    public Trace getCurrentTrace() {
        // ThreadLocal, so two threads never share a trace, and one thread always gets the same
        // trace.
        return traces.get();
    }

    public String getTraceId() {
        return getCurrentTrace().getTraceId();
    }

    /**
     * 当前线程的交易上下文
     */
    public TransactionContext getTC() {
        return contexts.get();
    }

    private void sendQueued() {
        try {
            Properties props = new Properties();
            // String.valueOf turns a missing setting into the text "null", because Properties
            // rejects null values with a NullPointerException.
            props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, String.valueOf(config.getKafkaServers()));
            // Caps how long one producer.send may block waiting for metadata or buffer space, at
            // 5000 ms.
            props.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, String.valueOf(WAIT_MILLIS));
            producer = new KafkaProducer<String, String>(props, new StringSerializer(), new StringSerializer());
        } catch (KafkaException e) {
            // On failure this thread ends and producer stays null; queued records are not sent and
            // the queue fills to capacity.
            System.err.println("log4x: no Kafka producer, logs are not sent: " + e);
            return;
        }
        try {
            while (!closed) {
                // The 100 ms timeout lets the loop recheck closed at least that often even when
                // nothing is logged.
                Log log = queue.poll(100, TimeUnit.MILLISECONDS);
                if (log != null) {
                    send(log);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, then lets
            // the thread end.
            Thread.currentThread().interrupt();
        }
    }

    private void send(Log log) {
        try {
            // The topic is read from the config on every send, and Jackson builds the JSON from
            // the Log's getters; send returns without waiting for the broker.
            producer.send(new ProducerRecord<String, String>(config.getKafkaTopic(), mapper.writeValueAsString(log)));
        } catch (JsonProcessingException | RuntimeException e) {
            System.err.println("log4x: a log was not sent: " + e);
        }
    }

    /**
     * Order matters: closed stops the loop, join waits up to 5 s for the sender to finish its
     * current record, and only then does this thread drain the queue, so two threads never send at
     * once.
     */
    private void close() {
        closed = true;
        try {
            sender.join(WAIT_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Null means the producer was never built, so the queued records cannot be sent.
        if (producer == null) {
            return;
        }
        // The drain is bounded to 5 s, and records still queued after that are lost. With the join
        // and the close, shutdown can take up to about 15 s.
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        Log log;
        while (System.currentTimeMillis() < deadline && (log = queue.poll()) != null) {
            send(log);
        }
        // Waits up to 5 s for records already handed to the producer to be delivered.
        producer.close(Duration.ofMillis(WAIT_MILLIS));
    }

    /**
     * The first 64-hex-digit id in /proc/self/cgroup, "" outside a container.
     */
    private static String readContainerId() {
        try {
            // Reads the whole file as UTF-8 and searches it with the pattern.
            Matcher m = CONTAINER_ID.matcher(new String(Files.readAllBytes(Paths.get("/proc/self/cgroup")), StandardCharsets.UTF_8));
            return m.find() ? m.group() : "";
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }
}
