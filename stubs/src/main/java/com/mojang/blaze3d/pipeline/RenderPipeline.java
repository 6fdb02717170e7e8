// Stand-in for Blaze3D's RenderPipeline: only its name, since the stand-in draws the GUI with Java2D.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
