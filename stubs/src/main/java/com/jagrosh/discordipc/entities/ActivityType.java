/*
 * Stand-in for the discord-ipc library (com.jagrosh.discordipc, the variant using gson's JsonObject),
 * which the registry does not serve. Only the members the client calls.
 */
package com.jagrosh.discordipc.entities;

/** Discord's activity type; the ordinal is its number (0 = Playing). */
public enum ActivityType {
    Playing
}
