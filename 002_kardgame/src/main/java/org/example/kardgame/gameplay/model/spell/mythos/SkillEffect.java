package org.example.kardgame.gameplay.model.spell.mythos;

/** The effect a skill applies when cast. */
@FunctionalInterface
public interface SkillEffect {
    /**
     * Receives one cast's context. Skills built without does() leave this a no-op.
     */
    void cast(SkillCast ctx);
}
