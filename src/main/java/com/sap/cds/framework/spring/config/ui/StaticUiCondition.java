package com.sap.cds.framework.spring.config.ui;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches when there is a UI app folder.
 */
public class StaticUiCondition implements Condition {

    /**
     * The UI app folder: 'app' in the working directory, else '../app', else null.
     */
    public static String getAppFolder() {
        for (String folder : new String[] { "app", "../app" }) {
            if (Files.isDirectory(Path.of(folder))) {
                return folder;
            }
        }
        return null;
    }

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return getAppFolder() != null;
    }

}
