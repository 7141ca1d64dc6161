/*
 * The acting player and whether they are an administrator; the id must not be null.
 */
package se.galvenex.smpconnect.domain;

import java.util.Objects;
import java.util.UUID;

public record Actor(UUID playerId, boolean administrator) {
    public Actor { Objects.requireNonNull(playerId); }
}
