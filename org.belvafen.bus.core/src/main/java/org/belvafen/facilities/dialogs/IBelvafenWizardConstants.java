package org.belvafen.facilities.dialogs;

/**
 * Marks the Belvafen wizards and their label providers.
 */
public interface IBelvafenWizardConstants {
}
