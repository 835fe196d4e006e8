/*
 * Wraps a typed payload in a JSON envelope of the form {"type": name, "value": payload}, where the
 * Type constant names the message on the wire and classForType gives the Java class its value must
 * have. registerTypeAdapters has to be applied to a GsonBuilder before Messages are read or
 * written, so that Gson uses the envelope Adapter and the adapters for the nested payload classes.
 * When deserializing, a type name that matches no constant is not rejected: it becomes
 * Type.unknown, and the raw name is kept as the value.
 */
package com.albenex.pss.discovery.ssh.json;

import com.albenex.pss.discovery.util.DateToTimestampTypeAdapter;
import com.albenex.pss.discovery.util.ObjectUtil;

import java.util.Date;

import pss.com.google.gson.GsonBuilder;
import pss.com.google.gson.JsonDeserializationContext;
import pss.com.google.gson.JsonDeserializer;
import pss.com.google.gson.JsonElement;
import pss.com.google.gson.JsonObject;
import pss.com.google.gson.JsonParseException;
import pss.com.google.gson.JsonSerializationContext;
import pss.com.google.gson.JsonSerializer;
import java.sql.Timestamp;

public class Message {

    public enum Type {
        interfaceVersion,
        requestDeviceCapabilities,
        deviceCapabilities,
        requestCapsConfiguration,
        capsConfiguration,
        capsConfigure,
        touchAssignEnable,
        batteryStatusEnable,
        batteryStatus,
        reassignRequestStatus,
        reassignStatus,
        reassignConfigure,
        reassignConfigureResponse,
        reassignClear,
        reassignUpdateTimeZone,
        clockSyncEnable,
        clockSync,
        clockSyncStatus,
        unknown,
    }

    private Type type;

    private Object value;

    public Message(Type type, Object value) {
        // With assertions enabled, the value's exact runtime class must equal classForType(type),
        // so a subclass fails; types that map to null must carry a null value, e.g. new
        // Message(Type.touchAssignEnable, null).
        assert ObjectUtil.areEqual(classForType(type), value == null ? null : value.getClass());
        this.type = type;
        this.value = value;
    }

    protected Message() {
    }

    public Type getType() {
        return type;
    }

    /**
     * Each as... accessor only checks the type through an assert, so with assertions disabled a
     * wrong type surfaces as a ClassCastException from the cast.
     */
    public InterfaceVersion asInterfaceVersion() {
        assert type == Type.interfaceVersion;
        return (InterfaceVersion) value;
    }

    public DeviceCapability[] asDeviceCapabilities() {
        assert type == Type.deviceCapabilities;
        return (DeviceCapability[]) value;
    }

    public DeviceCapabilityConfiguration[] asCapsConfiguration() {
        assert type == Type.capsConfiguration;
        return (DeviceCapabilityConfiguration[]) value;
    }

    public BatteryStatus asBatteryStatus() {
        assert type == Type.batteryStatus;
        return (BatteryStatus) value;
    }

    public ReassignStatus asReassignStatus() {
        assert type == Type.reassignStatus;
        return (ReassignStatus) value;
    }

    public ReassignConfigurationResponse asReassignConfigurationResponse() {
        assert type == Type.reassignConfigureResponse;
        return (ReassignConfigurationResponse) value;
    }

    public ClockSync asClockSync() {
        assert type == Type.clockSync;
        return (ClockSync) value;
    }

    public ClockSyncStatus asClockSyncStatus() {
        assert type == Type.clockSyncStatus;
        return (ClockSyncStatus) value;
    }

    /**
     * Holds the raw type name read from the wire, for example a name sent by a device whose
     * message type has no constant here.
     */
    public String getUnknownType() {
        assert type == Type.unknown;
        return (String) value;
    }

    /**
     * Registers the envelope adapter together with the payload adapters and the date adapters,
     * covering java.util.Date, java.sql.Date and Timestamp.
     */
    public static void registerTypeAdapters(GsonBuilder builder) {
        builder.registerTypeAdapter(Message.class, new Adapter());
        builder.registerTypeAdapter(DeviceCapability.class, new DeviceCapability.Adapter());
        builder.registerTypeAdapter(DeviceCapabilityConfiguration.class, new DeviceCapabilityConfiguration.Adapter());
        builder.registerTypeAdapter(ChargerStatus.class, new ChargerStatus.Adapter());
        builder.registerTypeAdapter(ClockSyncClientState.class, new ClockSyncClientState.Adapter());
        builder.registerTypeAdapter(ClockSync.class, new ClockSync.ServerAdapter());
        builder.registerTypeAdapter(Date.class, new DateToTimestampTypeAdapter());
        builder.registerTypeAdapter(java.sql.Date.class, new DateToTimestampTypeAdapter());
        builder.registerTypeAdapter(Timestamp.class, new DateToTimestampTypeAdapter());
    }

    private static class Adapter implements JsonDeserializer<Message>, JsonSerializer<Message> {

        @Override
        public Message deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject o = json.getAsJsonObject();
            String typeName = o.get("type").getAsString();
            Message.Type type;
            Object value;
            try {
                // valueOf throws IllegalArgumentException for an unrecognised name, which sends
                // control to the catch below, and the value is then never deserialized.
                type = Message.Type.valueOf(typeName);
                value = context.deserialize(o.get("value"), Message.classForType(type));
            } catch (IllegalArgumentException e) {
                type = Message.Type.unknown;
                value = typeName;
            }
            return new Message(type, value);
        }

        @Override
        public JsonElement serialize(Message src, java.lang.reflect.Type typeOfSrc, JsonSerializationContext context) {
            JsonObject o = new JsonObject();
            // The type is written as its enum name, and the value is written according to its own
            // runtime class.
            o.add("type", context.serialize(src.type));
            o.add("value", context.serialize(src.value));
            return o;
        }
    }

    /**
     * A null result means the message type carries no payload; capsConfiguration and capsConfigure
     * share the same array type, and unknown maps to String to match the raw name that deserialize
     * stores.
     */
    public static java.lang.reflect.Type classForType(Message.Type type) {
        switch (type) {
            case interfaceVersion:
                return InterfaceVersion.class;

            case requestDeviceCapabilities:
                return null;
            case deviceCapabilities:
                return DeviceCapability[].class;

            case requestCapsConfiguration:
                return null;
            case capsConfiguration:
                return DeviceCapabilityConfiguration[].class;
            case capsConfigure:
                return DeviceCapabilityConfiguration[].class;

            case touchAssignEnable:
                return null;
            case batteryStatusEnable:
                return null;
            case batteryStatus:
                return BatteryStatus.class;

            case reassignRequestStatus:
                return null;
            case reassignStatus:
                return ReassignStatus.class;

            case reassignConfigure:
                return ReassignConfiguration.class;
            case reassignConfigureResponse:
                return ReassignConfigurationResponse.class;
            case reassignUpdateTimeZone:
                return String.class;
            case reassignClear:
                return null;

            case clockSyncEnable:
                return null;
            case clockSync:
                return ClockSync.class;
            case clockSyncStatus:
                return ClockSyncStatus.class;

            case unknown:
                return String.class;

            // Reached only by a constant that has no case above, which then behaves as a type
            // without a payload.
            default:
                return null;
        }
    }
}
