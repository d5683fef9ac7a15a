package com.sellevio.kierowca;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs a scenario file's calls against the plugin and prints one line a call.
 * mvn -q test -Dtest=TachoBtExample -Dscenario=src/test/example/scenario.json
 */
@RunWith(RobolectricTestRunner.class)
public class TachoBtExample {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("scenario", "src/test/example/scenario.json");
        JSONObject scenario = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), UTF_8));
        new TachoBtHost(scenario).run(scenario.getJSONArray("calls"), System.out::println);
    }
}
