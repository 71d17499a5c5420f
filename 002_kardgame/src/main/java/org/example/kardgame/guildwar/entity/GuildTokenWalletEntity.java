/*
 * JPA entity holding one token balance per user, with the username as the primary key.
 */
package org.example.kardgame.guildwar.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/** A user's token balance. */
@Entity
@Table(name = "gw_token_wallet")
public class GuildTokenWalletEntity {

    @Id
    @Column(length = 100)
    private String username;

    @Column(nullable = false)
    private int balance;

    protected GuildTokenWalletEntity() {}

    /**
     * The balance starts at 0.
     */
    public GuildTokenWalletEntity(String username) {
        this.username = username;
    }

    /**
     * The amount is added as given, so a negative value subtracts, and nothing here bounds the
     * result.
     */
    public void add(int amount) {
        this.balance += amount;
    }

    public String getUsername() { return username; }
    public int getBalance() { return balance; }
}
