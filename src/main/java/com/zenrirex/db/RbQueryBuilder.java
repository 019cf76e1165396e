/*
 * Accumulates a WHERE clause and its bind arguments, so condition fragments can be combined with
 * AND and passed to ContentResolver-style calls. The init methods and constructors replace the
 * state, where appends to it, and Scope lets callers package a reusable condition applied through
 * scope. Empty argument sets are stored as null; the getters turn that into an empty string or
 * list, while the array form keeps null.
 */
package com.zenrirex.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrirex.util.Util;

import java.util.ArrayList;
import java.util.Collections;

public class RbQueryBuilder {
    private String selection ;
    private ArrayList<String> selectionArgs ;

    public interface Scope {
        @NonNull RbQueryBuilder apply(@NonNull RbQueryBuilder bldr) ;
    }

    /**
     * Null and empty both become null, which where treats as no arguments.
     */
    public @Nullable static ArrayList<String> argArrayToList(@Nullable String... args) {
        if (args == null || args.length <= 0) return null ;
        final ArrayList<String> list = new ArrayList<>(args.length) ;
        Collections.addAll(list, args);
        return list ;
    }

    public @Nullable static String[] argListToArray(@Nullable ArrayList<String> args) {
        if (args == null || args.size() == 0) return null ;
        return args.toArray(new String[args.size()]) ;
    }

    public RbQueryBuilder() {}

    public @NonNull String getSelection() {
        return selection != null ? selection : "" ;
    }

    public @NonNull ArrayList<String> getSelectionArgs() {
        // When no args are stored, the empty list returned is new and not kept, so adding to it
        // does not change the builder.
        return selectionArgs != null ? selectionArgs : new ArrayList<String>() ;
    }

    public @Nullable String[] getSelectionArgsArray() {
        return argListToArray(selectionArgs) ;
    }

    public RbQueryBuilder init(@Nullable String selection) {
        this.selection = selection ;
        this.selectionArgs = null ;
        return this ;
    }

    public RbQueryBuilder(@Nullable String selection) {
        init(selection) ;
    }

    public RbQueryBuilder init(@Nullable String selection, @Nullable String... args) {
        this.selection = selection ;
        this.selectionArgs = argArrayToList(args) ;
        return this ;
    }

    public RbQueryBuilder(@Nullable String selection, @Nullable String... args) {
        init(selection, args) ;
    }

    /**
     * The list is stored as is, so later where calls append into the caller's own list.
     */
    public RbQueryBuilder init(@Nullable String selection, @Nullable ArrayList<String> args) {
        this.selection = selection ;
        this.selectionArgs = args ;
        return this ;
    }

    public RbQueryBuilder(@Nullable String selection, @Nullable ArrayList<String> args) {
        init(selection, args) ;
    }

    public final RbQueryBuilder scope(@NonNull Scope scope) {
        return scope.apply(this) ;
    }

    public RbQueryBuilder where(@Nullable String selection, @Nullable String... args) {
        return where(selection, argArrayToList(args)) ;
    }

    public RbQueryBuilder where(@Nullable String selection, @Nullable ArrayList<String> args) {
        if (selection != null) {
            if (this.selection == null) {
                this.selection = selection ;
            } else {
                // For example "a=?" followed by "b=? OR c=?" gives "(a=?) AND (b=? OR c=?)"; the
                // parentheses keep the OR from escaping the AND.
                this.selection = "(" + this.selection + ") AND (" + selection + ")" ;
            }
        }
        // Arguments are appended in the same order as their fragments, so each placeholder stays
        // aligned with its value.
        if (args != null && Util.count(args) > 0) {
            if (selectionArgs == null) {
                // The first list is copied, so a later addAll does not change the list the caller
                // passed in.
                selectionArgs = new ArrayList<>(args) ;
            } else {
                selectionArgs.addAll(args) ;
            }
        }
        return this ;
    }

    public RbQueryBuilder where(RbQueryBuilder otherQuery) {
        return where(otherQuery.selection, otherQuery.selectionArgs) ;
    }

    public RbQueryBuilder where(@Nullable String selection) {
        return where(selection, (ArrayList<String>)null) ;
    }
}
