// Stand-in for Fabric API's ClientCommandManager: builders for client command trees, and the part of
// Fabric's client command handling that runs a typed command when its root word is a client command
// and gives the chat screen the client commands' completions.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_7157;

public final class ClientCommandManager {
    private static CommandDispatcher<FabricClientCommandSource> activeDispatcher;

    private ClientCommandManager() {
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** On joining: a new dispatcher, filled by every registration callback. */
    public static void refreshCommands() {
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {
        });
        activeDispatcher = dispatcher;
    }

    /** Runs a command typed in chat when its root word is a client command; false sends it to the server. */
    public static boolean executeClientCommand(class_310 client, String command) {
        if (activeDispatcher == null) return false;
        String root = command.split(" ", 2)[0];
        if (activeDispatcher.getRoot().getChildren().stream().noneMatch(node -> node.getName().equals(root))) return false;
        FabricClientCommandSource source = source(client);
        try {
            activeDispatcher.execute(command, source);
        } catch (CommandSyntaxException error) {
            source.sendError(class_2561.method_43470(error.getMessage()));
        } catch (RuntimeException error) {
            source.sendError(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
            System.err.println("[command] /" + command + " failed: " + error);
        }
        return true;
    }

    /** What the chat screen lists as command (no leading slash) is typed: the client commands' completions at its end. */
    public static List<String> suggestions(class_310 client, String command) {
        if (activeDispatcher == null) return List.of();
        return activeDispatcher.getCompletionSuggestions(command, source(client)).join().getList();
    }

    /** The source a command typed in chat runs with: feedback and errors go to the chat. */
    private static FabricClientCommandSource source(class_310 client) {
        return new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                client.field_1705.method_1743().method_1812(message);
            }

            @Override
            public void sendError(class_2561 message) {
                client.field_1705.method_1743().method_1812(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
            }

            @Override
            public class_310 getClient() {
                return client;
            }
        };
    }
}
