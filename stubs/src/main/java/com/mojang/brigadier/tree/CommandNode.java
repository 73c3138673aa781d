// Stand-in for Mojang's Brigadier: a node of the command tree (its children, command and requirement).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    /**
     * Tries to read this node's word at the reader's cursor. On a match, stores any
     * argument value into {@code arguments} and returns true.
     */
    public abstract boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** The children, literals before arguments. */
    public List<CommandNode<S>> getChildren() {
        List<CommandNode<S>> ordered = new ArrayList<>();
        for (CommandNode<S> child : children.values()) {
            if (child instanceof LiteralCommandNode) {
                ordered.add(child);
            }
        }
        for (CommandNode<S> child : children.values()) {
            if (!(child instanceof LiteralCommandNode)) {
                ordered.add(child);
            }
        }
        return ordered;
    }

    /** Adds a child; a child of an existing name is merged into the existing one. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        for (CommandNode<S> grandchild : node.children.values()) {
            existing.addChild(grandchild);
        }
    }
}
