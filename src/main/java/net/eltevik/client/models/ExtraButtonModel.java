/*
 * Describes one remote-control button by its view id and the method name it triggers. Two buttons
 * count as equal whenever their method names match.
 */
package net.eltevik.client.models;

public class ExtraButtonModel {
    private int buttonViewResourceId = 0;
    private String buttonMethodName = "";
    private String buttonViewText = "";

    public ExtraButtonModel(int buttonResourceId, String buttonMethod) {
        buttonViewResourceId = buttonResourceId;
        buttonMethodName = buttonMethod;
    }

    public int getButtonViewResourceId() {
        return buttonViewResourceId;
    }

    public String getButtonMethodName() {
        return buttonMethodName;
    }

    public String getButtonViewText() {
        return buttonViewText;
    }
    public void setButtonViewResourceId(int id) {
        buttonViewResourceId = id;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the method name is compared, so view id and text are ignored. ArrayList.contains in
        // ButtonMethodConversionUtils relies on this to spot a base method.
        ExtraButtonModel button = (ExtraButtonModel) obj;
        return this.buttonMethodName.equals(button.buttonMethodName);
    }
}
