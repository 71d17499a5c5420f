package org.example.kardgame.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.function.Function;

import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;

/**
 * How a {@link Card} crosses the wire as JSON.
 * <p>
 * A card crosses the wire as its catalogue key and is rebuilt from that key on
 * the other side. Only the key and the Ascension offset travel.
 *
 * <p>The {@link #keyOf} and {@link #build} hooks are installed from outside, so
 * this class stays free of the catalogue itself.
 */
public final class CardJson {

    private CardJson() {}

    /** The catalogue key of a card, or {@code null} if it isn't in the catalogue. */
    public static volatile Function<Card, String> keyOf = c -> null;

    /** Build the card for a catalogue key, or {@code null} if the key is unknown. */
    public static volatile Function<String, Card> build = k -> null;

    /** The Jackson module that teaches an {@code ObjectMapper} to carry a card as a key. */
    public static SimpleModule module() {
        // Until keyOf is installed it answers null for every card, so every card is written as
        // JSON null.
        SimpleModule m = new SimpleModule("cards");
        m.addSerializer(Card.class, new JsonSerializer<Card>() {
            @Override
            public void serialize(Card card, JsonGenerator g, SerializerProvider p) throws IOException {
                String key = keyOf.apply(card);
                // A card outside the catalogue becomes JSON null and reads back as a null card,
                // not as an error.
                if (key == null) { g.writeNull(); return; }
                g.writeStartObject();
                g.writeStringField("key", key);
                // Only an ascended creature carries its Ascension offset.
                if (card instanceof CreatureCard cc && cc.isAscended()) {
                    // With no "plus" field the reader leaves the rebuilt card as built, so an
                    // unascended creature comes back in its catalogue form.
                    g.writeNumberField("plus", cc.getAscension());
                }
                g.writeEndObject();
            }
        });
        // Rather than telling Jackson about every type that holds a Card, advise
        // the deserializer for Card itself. Any field, list, queue or map of
        // cards is then rebuilt from its key wherever it appears.
        m.setDeserializerModifier(new BeanDeserializerModifier() {
            @Override
            public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config,
                                                          BeanDescription desc,
                                                          JsonDeserializer<?> standard) {
                // isAssignableFrom also matches every Card subtype, so CreatureCard and the rest
                // are read through READ too; other types keep their standard deserializer.
                return Card.class.isAssignableFrom(desc.getBeanClass()) ? READ : standard;
            }
        });
        return m;
    }

    /** Rebuild the card from its key and set Ascension back to the recorded offset. */
    private static final JsonDeserializer<Card> READ = new JsonDeserializer<>() {
        @Override
        public Card deserialize(JsonParser p, DeserializationContext ctx) throws IOException {
            JsonNode n = p.readValueAsTree();
            // A JSON null, or an object lacking a non-null key, reads as a null card.
            if (n == null || n.isNull() || !n.hasNonNull("key")) return null;
            // For an unknown key build gives null, the instanceof test below fails, and null is
            // returned.
            Card c = build.apply(n.get("key").asText());
            // The offset is only applied to creatures; a "plus" on any other card is ignored.
            if (n.has("plus") && c instanceof CreatureCard cc) cc.ascend(n.get("plus").asInt());
            return c;
        }
    };
}
