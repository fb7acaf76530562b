package com.zalnetia;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.zalnetia.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandJobsTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start(false, TestHost.config());
        run("join Host");
    }

    @Test
    void giveBcThenGetBcAnswersTheBalanceAndBadArgumentsFail() {
        run("join Gina");
        String out = run("givebc Gina 5", "getbc Gina", "givebc Nobody 5", "givebc Gina 0");
        assertTrue(out.contains("[console] Gave 5 BC to Gina"), out);
        assertTrue(out.contains("[console] Gina has 15 Battle Coins"), out);
        assertTrue(out.contains("[console] No player was found"), out);
        assertTrue(out.contains("[console] Integer must not be less than 1, found 0"), out);
    }
}
