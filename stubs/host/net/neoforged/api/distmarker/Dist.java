// Stand-in for NeoForge's Dist: which side a game instance runs as.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
