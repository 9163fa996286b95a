/*
 * Stand-in for the discord-ipc library (com.jagrosh.discordipc, the variant using gson's JsonObject),
 * which the registry does not serve. Only the members the client calls.
 */
package com.jagrosh.discordipc.entities;

/** The Discord user of a join request; the client reads nothing from it. */
public final class User {
}
