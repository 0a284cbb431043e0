package com.example.passmaker.metrics;

import java.util.concurrent.Callable;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * bStats for PassMaker: the bStats library, shaded into the jar and relocated as bStats requires.
 */
public class Metrics extends org.bstats.bukkit.Metrics {

    public Metrics(JavaPlugin plugin, int serviceId) {
        super(plugin, serviceId);
    }

    /** A pie chart of one value a server reports. */
    public static class SimplePie extends org.bstats.charts.SimplePie {

        public SimplePie(String chartId, Callable<String> value) {
            super(chartId, value);
        }
    }
}
