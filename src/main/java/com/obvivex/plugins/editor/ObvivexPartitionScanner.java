package com.obvivex.plugins.editor;

import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;

/**
 * Partition scanner with no rules: the whole document is one partition of the default content
 * type, which is the only type ObvivexSourceViewerConfiguration configures.
 */
public class ObvivexPartitionScanner extends RuleBasedPartitionScanner
{
}
