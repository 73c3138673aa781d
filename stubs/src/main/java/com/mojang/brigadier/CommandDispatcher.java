// Stand-in for Mojang's Brigadier: holds the command tree, parses typed commands through it and runs them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    private static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Walks the tree word by word (words separated by single spaces), trying visible literal
     * children before argument children, then runs the command of the node reached.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                // Skips one character whether or not it is a space, unlike Brigadier, which throws
                // when a parsed word is followed by anything but a separator.
                reader.skip(); // the space after the previous word
            }
            int start = reader.getCursor();
            CommandNode<S> next = null;
            CommandSyntaxException argumentError = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                reader.setCursor(start);
                try {
                    // The first child that parses wins and is never backtracked, unlike Brigadier,
                    // which parses every matching child and keeps the best result.
                    if (child.parse(reader, arguments)) {
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    if (argumentError == null) {
                        argumentError = e;
                    }
                }
            }
            if (next == null) {
                if (argumentError != null) {
                    throw argumentError;
                }
                throw new CommandSyntaxException(node == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT, input, start);
            }
            node = next;
        }
        Command<S> command = node.getCommand();
        if (command == null) {
            throw new CommandSyntaxException(UNKNOWN_COMMAND, input, reader.getCursor());
        }
        return command.run(new CommandContext<>(source, arguments));
    }
}
