/*
 * Pairs a Context with one document URI. fromTreeUri turns the tree URI the picker returns into
 * the URI of that tree's root document, which DocumentsContract calls can use under the tree's
 * grant.
 */
package com.renvodex.v4_minify.util;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * A document in a tree that the user granted through the document-tree picker.
 */
public class DocumentNode {

    public final Context context;
    public final Uri uri;

    /**
     * parent is the node this one was listed under; nothing reads it.
     */
    public DocumentNode(DocumentNode parent, Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * The node of the tree's root document.
     */
    public static DocumentNode fromTreeUri(Context context, Uri treeUri) {
        // The document ID embedded in the tree URI, e.g. primary:Android/data.
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        return new DocumentNode(null, context,
                DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
    }
}
