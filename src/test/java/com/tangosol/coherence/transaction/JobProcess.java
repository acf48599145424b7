package com.tangosol.coherence.transaction;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
* Runs a job class as a process on the test class path and keeps the lines it prints with a prefix.
*/
public class JobProcess
    {
    /**
     * The job is killed after cSeconds. Lines it printed before that are still returned, and a
     * missing line fails later in line().
     */
    public static List<String> run(Class clz, String sPrefix, long cSeconds)
            throws Exception
        {
        String  sJava   = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File    fileOut = File.createTempFile("txjob", ".log");
        fileOut.deleteOnExit();
        // Output goes to a file with stderr merged in, so the child can never stall on a full pipe
        // while waitFor runs.
        Process process = new ProcessBuilder(sJava, "-cp", System.getProperty("java.class.path"), clz.getName())
                .redirectErrorStream(true).redirectOutput(fileOut).start();
        if (!process.waitFor(cSeconds, TimeUnit.SECONDS))
            {
            process.destroyForcibly().waitFor();
            }
        List<String> list = new ArrayList<>();
        for (String s : java.nio.file.Files.readAllLines(fileOut.toPath(), StandardCharsets.UTF_8))
            {
            // Only prefixed lines are kept, with the prefix cut off, so the child's other output
            // is ignored.
            if (s.startsWith(sPrefix))
                {
                list.add(s.substring(sPrefix.length()));
                }
            }
        return list;
        }

    /**
    * The line that starts with the text, or a failure that shows all lines.
    */
    public static String line(List<String> list, String sStart)
        {
        // The first match wins, so no expected start text may also be the start of an earlier
        // line.
        for (String s : list)
            {
            if (s.startsWith(sStart))
                {
                return s.substring(sStart.length());
                }
            }
        throw new AssertionError("no line \"" + sStart + "\" in " + list);
        }
    }
