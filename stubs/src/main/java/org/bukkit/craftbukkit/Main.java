/* Stand-in for the Paper server: only what DKNPCs calls. */
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The console: java -jar standin-server-*-server.jar [server folder]. Reads lines from standard
 * input while ticking 20 times a second on the main thread; "wait N" holds the next lines for N
 * ticks. The end of input stops the server.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        CraftServer server = CraftServer.start(new File(args.length > 0 ? args[0] : "."));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The end of input stops the server, as below.
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long tick = 0L;
        long resumeAt = 0L;
        while (!server.isStopped()) {
            long started = System.nanoTime();
            for (String line = tick >= resumeAt ? lines.poll() : null; line != null && !server.isStopped();
                 line = tick >= resumeAt ? lines.poll() : null) {
                String[] words = line.strip().split("\\s+");
                if (words[0].equalsIgnoreCase("wait") && words.length > 1 && words[1].matches("\\d+")) {
                    resumeAt = tick + Long.parseLong(words[1]);
                } else {
                    server.runLine(line);
                }
            }
            if (!server.isStopped()) {
                server.tick(1);
                tick++;
                Thread.sleep(Math.max(0L, 50L - (System.nanoTime() - started) / 1_000_000L));
            }
        }
        System.exit(0);
    }
}
