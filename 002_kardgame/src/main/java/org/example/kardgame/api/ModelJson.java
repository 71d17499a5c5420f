/*
 * Builds a Jackson module for two campaign types, which takes effect only once it is registered on
 * an ObjectMapper. Campaign progress is written as a flat object of string fields taken from its
 * Properties form, and is read back by loading those fields into a new instance. A material bag is
 * written from what its all() returns, and is rebuilt by adding each field's count to an empty
 * bag.
 */
package org.example.kardgame.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.Properties;

import org.example.kardgame.campaign.model.MaterialBag;
import org.example.kardgame.campaign.service.CampaignProgress;

/** Wire formats for the few model types that travel by methods rather than fields. */
public final class ModelJson {

    private ModelJson() {}

    /**
     * Campaign progress travels as the flat Properties it converts to: each
     * property becomes one string field, and the object is rebuilt by loading
     * those properties back.
     */
    public static SimpleModule module() {
        SimpleModule m = new SimpleModule("models");
        m.addSerializer(CampaignProgress.class, new JsonSerializer<>() {
            @Override
            public void serialize(CampaignProgress p, JsonGenerator g, SerializerProvider sp)
                    throws IOException {
                g.writeStartObject();
                Properties props = p.toProperties();
                // stringPropertyNames also includes any defaults of the Properties object, and its
                // order is not fixed, so field order in the JSON can vary between runs.
                for (String key : props.stringPropertyNames()) {
                    g.writeStringField(key, props.getProperty(key));
                }
                g.writeEndObject();
            }
        });
        m.addDeserializer(CampaignProgress.class, new JsonDeserializer<>() {
            @Override
            public CampaignProgress deserialize(JsonParser parser, DeserializationContext ctx)
                    throws IOException {
                JsonNode n = parser.readValueAsTree();
                Properties props = new Properties();
                // asText turns a number or boolean into its text form, so a hand-written "wins": 3
                // still loads as the string "3". A field holding an object or array reads as an
                // empty string.
                n.fields().forEachRemaining(e -> props.setProperty(e.getKey(), e.getValue().asText()));
                CampaignProgress p = new CampaignProgress();
                p.load(props);
                return p;
            }
        });
        // A material bag has no getters; it travels as its material-to-count map.
        m.addSerializer(MaterialBag.class, new JsonSerializer<>() {
            @Override
            public void serialize(MaterialBag b, JsonGenerator g, SerializerProvider sp) throws IOException {
                // The value is handed to the mapper's own serializers, so the bag's JSON form
                // follows whatever the mapper would write for that returned value.
                sp.defaultSerializeValue(b.all(), g);
            }
        });
        m.addDeserializer(MaterialBag.class, new JsonDeserializer<>() {
            @Override
            public MaterialBag deserialize(JsonParser parser, DeserializationContext ctx) throws IOException {
                MaterialBag b = new MaterialBag();
                // A field whose value is not numeric reads as 0 through asInt. A tree that is not
                // an object has no fields, which gives an empty bag.
                parser.<JsonNode>readValueAsTree().fields()
                        .forEachRemaining(e -> b.add(e.getKey(), e.getValue().asInt()));
                return b;
            }
        });
        return m;
    }
}
