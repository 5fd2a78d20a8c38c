/* Stand-in for Mojang's authlib as the server runs it: only what DKNPCs calls. */
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
}
