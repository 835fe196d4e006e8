/*
 * Drives a board's status LEDs through sysfs files. At construction it picks the first candidate
 * LED set in which every LED reports present, initialises that set, and schedules a task that
 * reports tick write failures every 15 minutes. Callers assign patterns per LedType, and each tick
 * advances every LED's animation by one step and writes the result. Toggle and GPIO LEDs write "1"
 * or "0", and RGB channels write a current value scaled from a board default. Failures during
 * ticks go into an atomic counter that the scheduled task drains and reports.
 */
package com.albenex.pss.discovery.leds;

import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.discovery.leds.LedAnimation.LedPattern;
import com.albenex.pss.discovery.leds.RGBLedAnimation.RGBLedPattern;
import com.albenex.pss.discovery.util.FileUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class StatusLeds {
    private static Log LOG = Log.makeLog();

    /**
     * Interval in minutes between failure summaries; the warning message also quotes it.
     */
    private static final long LOG_FAILURE_RATE_MINS = 15;

    /**
     * Solo and power LEDs start lit and every other type starts off, so a board shows power as
     * soon as its set is detected.
     */
    private static LedPattern defaultForType(LedType type) {
        switch (type) {
            case solo:
            case power:
                return LedPattern.on;
            default:
                return LedPattern.off;
        }
    }

    /**
     * Every branch returns off, so each RGB channel starts dark whatever its type.
     */
    private static RGBLedPattern defaultForRGBType(LedType type) {
        switch (type) {
        case sd_power_red:
            return RGBLedPattern.off;
        case sd_power_green:
            return RGBLedPattern.off;
        case sd_power_blue:
            return RGBLedPattern.off;
        default:
            return RGBLedPattern.off;
    }
}

    /**
     * Base for every LED kind: initialise, cleanup and tick default to no-ops and getMethod to an
     * empty string, and each subclass ignores whichever pattern setter does not fit it.
     */
    public static abstract class AbstractLed {
        private LedType type;

        public abstract boolean isPresent();

        public abstract void setTogglePattern(LedPattern pattern);

        public abstract void setRGBPattern(RGBLedPattern pattern);
        
        public AbstractLed(LedType type) {
            this.type = type;
        }

        public void initialise() throws IOException {

        }

        public void cleanup() throws IOException {

        }

        public LedType getType() {
            return type;
        }

        public void tick() throws IOException {

        }
        public String getMethod() {
            return "";
        }        
    }

    /**
     * LED controlled through /sys/class/leds/<name>/brightness, one on/off value per tick.
     */
    private static class ToggleLed extends AbstractLed {
        private Path brightness;
        private LedAnimation animation;
        private String method;

        public ToggleLed(String name, LedType type) {
            super(type);
            animation = new LedAnimation(defaultForType(type));

            brightness = PlatformUtil.getPath("/sys/class/leds/"+name+"/brightness");

            method = "bits";

        }

        /**
         * An unchanged pattern returns early so the running animation keeps going; a different one
         * replaces it with a fresh LedAnimation.
         */
        public void setTogglePattern(LedPattern pattern) {
            if (pattern == animation.getPattern())
                return;

            animation = new LedAnimation(pattern);
            
        }
         public void setRGBPattern(RGBLedPattern pattern) {
            return;
         }
        
        public String getMethod() {
            return method;
        }

        public boolean isPresent() {
            return Files.exists(brightness);
        }

        /**
         * Writes exactly one animation step per call; pacing comes from how often the owner calls
         * tick.
         */
        public void tick() throws IOException {
                doSetBool(animation.next());
        }

        

        public void doSetBool(boolean on) throws IOException {
            FileUtil.writeFile(brightness, (on ? "1" : "0"));
            
        }

        @Override
        public String toString() {
            return brightness.toString();
        }

    }
    /**
     * One colour channel of an RGB LED, exposed as its own sysfs LED; brightness is written as a
     * number derived from defaultCurrent.
     */
    private static class RGBLed extends AbstractLed {
        private Path brightness;
        private RGBLedAnimation animation;
        private String method;
        private static int RGB_LED_DEFAULT_CURRENT = 17;
        private static final String defaultCurrentLocation = "/sys/firmware/devicetree/base/board_properties/leds/default_current";
        /**
         * Field initialiser, so the devicetree file is read once per channel when the instance is
         * built, and the static arrays build these when StatusLeds is first loaded.
         */
        private int defaultCurrent = getDefaultCurrent();

        public RGBLed(String name, LedType type) {
            super(type);
            animation = new RGBLedAnimation(defaultForRGBType(type));
            brightness = PlatformUtil.getPath("/sys/class/leds/"+name+"/brightness");
            method = "bytes";
        }

        public void setTogglePattern(LedPattern pattern) {
            return;
        }
        public void setRGBPattern(RGBLedPattern pattern) {
            if (pattern == animation.getRGBPattern())
                return;

            animation = new RGBLedAnimation(pattern);
        }

        public String getMethod() {
            return method;
        }
      
        public boolean isPresent() {
            return Files.exists(brightness);
        }

        /**
         * Returns the trimmed integer read from the devicetree file, or 17 if the file is absent
         * or cannot be read.
         */
        public int getDefaultCurrent(){
            File defaultCurrentFile = new File(defaultCurrentLocation);
            if (defaultCurrentFile.exists()) {
                Path defaultCurrentPath = PlatformUtil.getPath(defaultCurrentLocation);
                try {
                    String current = new String(Files.readAllBytes(defaultCurrentPath), StandardCharsets.UTF_8).trim();
                    return Integer.parseInt(current);
                } catch (IOException e) {
                    LOG.error(e, "Could not open default_current");
                    return RGB_LED_DEFAULT_CURRENT;
                }
            } else {
                return RGB_LED_DEFAULT_CURRENT;
                }
        }

        /**
         * The animation yields a step token, which doSetByte maps to a brightness value before
         * writing it.
         */
        public void tick() throws IOException {
            doSetByte(animation.nextByte());
        }

        

        // Translates an animation step into a brightness value scaled from the default current
        public void doSetByte(String value) throws IOException {
            // Integer division truncates; with defaultCurrent 17, "-" writes 0, "f1" writes 1,
            // "f4" writes 68/9 = 7, "f8" writes 136/9 = 15, "O" writes 17/4 = 4, and any other
            // token writes the full 17.
            int currentValue;
            switch (value) {
                case "-":
                    value = "0";
                    break;
                case "f1":
                    currentValue = defaultCurrent/9;
                    value = String.valueOf(currentValue);
                    break;
                case "f2":
                    currentValue = 2*defaultCurrent/9;
                    value = String.valueOf(currentValue);
                    break;
                case "f3":
                    currentValue = 3*defaultCurrent/9;
                    value = String.valueOf(currentValue);
                    break;
                case "f4":
                    currentValue = 4*defaultCurrent/9;
                    value = String.valueOf(currentValue);
                    break;
                case "f5":
                    currentValue = 5*defaultCurrent/9;
                    value = String.valueOf(currentValue);
                    break;
                case "f6":
                    currentValue = 6*defaultCurrent/9;
                    value = String.valueOf(currentValue);
                    break;
                case "f7":
                    currentValue = 7*defaultCurrent/9;
                    value = String.valueOf(currentValue);
                    break;
                case "f8":
                    currentValue = 8*defaultCurrent/9;
                    value = String.valueOf(currentValue);
                    break;
                case "O":
                    currentValue = defaultCurrent/4;
                    value = String.valueOf(currentValue);
                    break;
                default:
                    value = String.valueOf(defaultCurrent);
                    break;
            }
            FileUtil.writeFile(brightness, value);
            
        }

        @Override
        public String toString() {
            return brightness.toString();
        }

    }

    /**
     * LED on a sysfs GPIO line, which must be exported and set to output before its value file is
     * written; initialise does both in that order.
     */
    private static class GpioLed extends AbstractLed {
        private final static Path EXPORT = PlatformUtil.getPath("/sys/class/gpio/export");
        private final static Path UNEXPORT = PlatformUtil.getPath("/sys/class/gpio/unexport");

        private int gpio;
        private Path direction;
        private Path value;
        private boolean exported;
        private LedAnimation animation;
        private String method;

        public GpioLed(int gpio, String name, LedType type) {
            super(type);

            this.gpio = gpio;
            animation = new LedAnimation(defaultForType(type));
            direction = PlatformUtil.getPath("/sys/class/gpio/"+name+"/direction");
            value = PlatformUtil.getPath("/sys/class/gpio/"+name+"/value");

            method = "bits";
        }
         /**
          * Both setters ignore their pattern, so a GPIO LED keeps the default animation chosen for
          * its type.
          */
         public void setTogglePattern(LedPattern pattern) {
            return;
         }      
         public void setRGBPattern(RGBLedPattern pattern) {
            return;
         }
        
        public String getMethod() {
            return method;
        }

        public boolean isPresent() {
            return Files.exists(value);
        }

        public void initialise() throws IOException {
            export();
            FileUtil.writeFile(direction, "out");
        }

        /**
         * The exported flag makes repeat calls no-ops. If the first export write fails, it
         * unexports the line and exports it again, and an exception from that retry propagates
         * with exported still false.
         */
        private void export() throws IOException {
            if (exported)
                return;

            try {
                FileUtil.writeFile(EXPORT, "" + gpio);
                exported = true;
            }  catch (IOException e) {
                LOG.warn("Initial GPIO " + gpio + " export failed, attempting to unexport and retry");

                FileUtil.writeFile(UNEXPORT, ""+gpio);
                FileUtil.writeFile(EXPORT, "" + gpio);
                exported = true;
            }

            LOG.info("GPIO " + gpio + " export succeeded");
        }

        public void tick() throws IOException {
            doSetBool(animation.next());
        }

        

        public void doSetBool(boolean on) throws IOException {
            FileUtil.writeFile(value, (on ? "1" : "0"));
            
        }

        /**
         * Unexports only what this instance exported, and clears the flag so a second cleanup does
         * nothing.
         */
        public void cleanup() throws IOException {
            if (exported) {
                FileUtil.writeFile(UNEXPORT, ""+gpio);
                exported = false;
            }
        }

        @Override
        public String toString() {
            return value.toString();
        }
    }

    /**
     * Always present and writes nothing, only logging each state at trace level; the static
     * counter numbers instances 1, 2, ... for their log and toString names.
     */
    public static class DummyLed extends AbstractLed {
        private static int INSTANCE = 0;

        private int instance;
        private LedAnimation animation;
        private String method;

        public DummyLed(LedType type) {
            super(type);

            instance = ++INSTANCE;
            animation = new LedAnimation(defaultForType(type));
            method = "bits";
        }

          public void setTogglePattern(LedPattern pattern) {
            return;
          }          

          public void setRGBPattern(RGBLedPattern pattern) {
            return;
          }

        public String getMethod() {
            return method;
        }

        public boolean isPresent() {
            return true;
        }

        public void tick() throws IOException {
            doSetBool(animation.next());
        }

        

        public void doSetBool(boolean on) throws IOException {
            LOG.trace("Dummy LED " + instance + ": " + (on ? "on" : "off"));
            
        }

        @Override
        public String toString() {
            return "dummy_" + instance;
        }

    }

    /**
     * Nine channels, three per physical LED, named red, green and blue for LED1 to LED3.
     */
    private static final RGBLed[] ALBENEX_SMARTDOCK_LEDS = new RGBLed[] {
        new RGBLed("red:LED1", LedType.sd_power_red),
        new RGBLed("green:LED1", LedType.sd_power_green),
        new RGBLed("blue:LED1", LedType.sd_power_blue),
        new RGBLed("red:LED2", LedType.sd_network_red),
        new RGBLed("green:LED2",LedType.sd_network_green),
        new RGBLed("blue:LED2", LedType.sd_network_blue),
        new RGBLed("red:LED3", LedType.sd_videomanager_red),
        new RGBLed("green:LED3", LedType.sd_videomanager_green),
        new RGBLed("blue:LED3", LedType.sd_videomanager_blue)
    };
    private static final ToggleLed[] ALBENEX_E048_LEDS = new ToggleLed[] { new ToggleLed("icb:green:led1", LedType.power),
            new ToggleLed("icb:green:led2", LedType.system),
            new ToggleLed("icb:green:led3", LedType.comms) };
    
    private static final ToggleLed[] A20_OLINUXINO_MICRO_LEDS = new ToggleLed[] { new ToggleLed(
            "a20-olinuxino-micro:green:usr", LedType.solo) };

    private static final GpioLed[] LEGACY_A20_OLINUXINO_MICRO_LEDS = new GpioLed[] {
            new GpioLed(47, "gpio47_ph2", LedType.solo) };

    private static final AbstractLed[] DUMMY_LEDS = PlatformUtil.getLEDs();

    /**
     * Order matters: detect takes the first set whose LEDs are all present, so the board sets come
     * before the set from PlatformUtil.getLEDs().
     */
    private static final AbstractLed[][] LEDS = new AbstractLed[][] {
        ALBENEX_SMARTDOCK_LEDS,
        ALBENEX_E048_LEDS,
        A20_OLINUXINO_MICRO_LEDS,
        LEGACY_A20_OLINUXINO_MICRO_LEDS,
        DUMMY_LEDS
    };

    /**
     * Set chosen by detect; every later loop iterates over it.
     */
    private AbstractLed[] leds;
    /**
     * Incremented by tick and drained by logFailures on the executor thread, hence atomic.
     */
    private AtomicLong failures = new AtomicLong();

    /**
     * The report task is scheduled first with zero initial delay. An IOException from initialise
     * triggers shutDown so lines already exported are released; the Error that detect may throw is
     * not caught here.
     */
    protected StatusLeds(ScheduledExecutorService executor) {
        executor.scheduleAtFixedRate(logFailures, 0, LOG_FAILURE_RATE_MINS, TimeUnit.MINUTES);
        try {
            detect();
            initialise();
        } catch (IOException e) {
            LOG.error("Failed to initialise LED");
            shutDown();
        }
    }

    /**
     * An instance field initialiser, so it already holds the Runnable when the constructor body
     * schedules it.
     */
    private Runnable logFailures = new Runnable() {
        public void run() {
            // getAndSet reads and resets in one step, so a failure counted by a concurrent tick
            // lands in either this report or the next, never both.
            long f = failures.getAndSet(0);
            if (f > 0)
                LOG.warn("Failed to set LEDs " + f + " times in " + LOG_FAILURE_RATE_MINS + " minutes.");
        }
    };



    /**
     * The labelled continue abandons a set at its first missing LED. For example, a board exposing
     * only the icb:green LEDs fails the SmartDock set on red:LED1 and selects the E048 set.
     */
    private void detect() {
        LED_TYPES: for (AbstractLed[] leds : LEDS) {
            for (AbstractLed led : leds) {
                if (!led.isPresent())
                    continue LED_TYPES;
            }

            this.leds = leds;
            break;
        }

        // Reached only when no candidate set was fully present, since leds is set only on success.
        if (leds == null)
            throw new Error("No LED set found - not even the dummy LEDs!");

        LOG.info("Found " + leds.length + " LEDs...");
        for (AbstractLed led : leds) {
            LOG.info(led.toString());
        }
    }

    private void initialise() throws IOException {
        for (AbstractLed led : leds)
            led.initialise();
    }

    /**
     * A failed cleanup is logged and the loop goes on, so every LED still gets its cleanup
     * attempt.
     */
    protected void shutDown() {
        for (AbstractLed led : leds) {
            try {
                led.cleanup();
            } catch (IOException e) {
                LOG.warn("LEDs cleanup failed");
            }
        }
    }

    /**
     * Each IOException is counted, not logged, so a dead LED cannot flood the log at tick rate,
     * and one failure does not stop the remaining LEDs from updating.
     */
    protected void tick() {
        for (AbstractLed led : leds) {
                try {
                    led.tick();
                } catch (IOException e) {
                    failures.incrementAndGet();
                }
        }
    }

    /**
     * Applies to every LED of that type; LED classes that ignore toggle patterns leave their
     * animation as it was.
     */
    protected void setTogglePattern(LedType type, LedPattern pattern) {
        for (AbstractLed led : leds) {
            if (led.getType() == type)
                led.setTogglePattern(pattern);
        }
    }
     /**
      * Each RGB channel has its own type, so passing sd_power_red changes only that channel's
      * animation.
      */
     protected void setRGBPattern(LedType type, RGBLedPattern pattern) {
        for (AbstractLed led : leds) {
            if (led.getType() == type)
                led.setRGBPattern(pattern);
        }
    }

    
}
