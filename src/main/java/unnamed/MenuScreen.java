/*
 * Builds a form-style screen as one flat vector of items (labels, text and password fields,
 * separators, buttons and wrapped check texts), paints it, and moves focus and the visible window
 * through it. The constructor picks a layout from the screen id, measures which items fit below
 * the header and selects a starting item. The navigation methods update selectedIndex,
 * firstVisible, lastVisible and layoutMode together. paint reads those four values to decide
 * whether to draw top-down from firstVisible or bottom-up from lastVisible. Item heights live in
 * static fields that every construction overwrites from the canvas font, so all instances share
 * the last measured values, and the public methods lock on the instance so key handling and
 * painting see a consistent window.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Items are only appended during construction and afterwards changed in place through setValue,
 * setChecked and setCredentials, so an item's index stays fixed for the life of the screen.
 */
public final class MenuScreen
{

    /**
     * Row heights in pixels, static and therefore shared by every screen; the constructor sets
     * header, label, field and item height to the font height plus 2, for example 14 for a 12 px
     * font.
     */
    public static int headerHeight;
    public static int footerHeight;
    /**
     * Fixed height of a separator item, used both when painting and when budgeting rows in
     * remainingAfterItem.
     */
    public static int separatorHeight = 3;
    public static int labelHeight;
    public static int fieldHeight;
    public static int itemHeight;
    /**
     * Left inset in pixels for labels, fields and buttons.
     */
    public static int marginLeft = 4;
    /**
     * Width available for wrapped text, the screen width minus 6; fieldWidth is 20 less again, so
     * a 176 px screen gives 170 and 150.
     */
    private int contentWidth;
    private int fieldWidth;
    private MainCanvas owner;
    /**
     * Ordered MenuItem list; an item's index is its identity for selection, painting and the
     * index-based accessors.
     */
    private Vector items;
    /**
     * Drawn centered in the header bar by paintHeader.
     */
    public String title;
    /**
     * Chooses the layout and the initial focus rule in the constructor; paint also checks it for
     * the one screen that draws a background image.
     */
    public int screenId;
    /**
     * Index of the focused item; navigation lands only on fields, buttons or the first line of a
     * check text.
     */
    public int selectedIndex;
    /**
     * Inclusive bounds of the item range the painters start from; lastVisible may name an item
     * that is only partly on screen.
     */
    private int firstVisible;
    private int lastVisible;
    /**
     * 0 paints downward from firstVisible under the header, 1 paints upward from lastVisible above
     * the bottom edge.
     */
    private int layoutMode;

    /**
     * detail carries screen-specific text: a prefilled field value, the text block shown by the
     * text-only screens, or a name spliced into prompts; the screens that call methods on it
     * require it to be non-null.
     */
    public MenuScreen(MainCanvas canvas, String titleText, int id, String detail)
    {
        contentWidth = MainCanvas.width - 6;
        fieldWidth = contentWidth - 20;
        items = new Vector();
        selectedIndex = 0;
        firstVisible = 0;
        lastVisible = 0;
        layoutMode = 0;
        owner = canvas;
        title = titleText;
        screenId = id;
        // All row heights derive from the current font so rows grow with it; buttons get 2 px more
        // than the other rows as footerHeight.
        int lineHeight = MainCanvas.measureGraphics.getFont().getHeight() + 2;
        itemHeight = lineHeight;
        fieldHeight = lineHeight;
        labelHeight = lineHeight;
        headerHeight = lineHeight;
        footerHeight = MainCanvas.measureGraphics.getFont().getHeight() + 4;
        // Each case appends the screen's items in display order, and that order matters because
        // selection and scrolling move by index.
        switch(screenId)
        {
        default:
            break;

        case 38:
            // Most input rows are added as label, field and separator triples through
            // addLabeledField.
            addLabeledField("Recipient username", null);
            addLabeledField(MainCanvas.AMOUNT_LABEL, null);
            // The optional notice is wrapped between the fields and the buttons only when
            // MainCanvas.lastText is set.
            if(MainCanvas.lastText != null)
                wrapText(MainCanvas.lastText);
            items.addElement(new MenuItem(this, false, null, 5, "Submit"));
            items.addElement(new MenuItem(this, false, null, 5, "Help?"));
            break;

        case 30:
            addLabeledField("Username", null);
            addLabeledField("Password", null);
            items.addElement(new MenuItem(this, false, null, 2, "Nomor Hp"));
            items.addElement(new MenuItem(this, false, null, 2, "(Inc. Country Code)"));
            items.addElement(new MenuItem(this, false, null, 0, "Nomor HP"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            // The long consent sentence becomes several check-text lines that all carry the key TC
            // and start checked.
            wrapLinkText("Aku mehakuni untuk terms dan kondesi-kondesi (lihati www.mig33.com)", true, "TC");
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "Submit"));
            items.addElement(new MenuItem(this, false, null, 5, "Help?"));
            break;

        case 5:
            wrapText("Username");
            // Shows the first entry of AccountStore.credentials as read-only wrapped label lines rather
            // than as an editable field.
            wrapText(AccountStore.credentials[0]);
            items.addElement(new MenuItem(this, false, null, 4, null));
            wrapText("Password Asal");
            // A bare field with no label row of its own, since its caption was wrapped as text
            // just above it.
            items.addElement(new MenuItem(this, false, null, 0, "Password"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            addLabeledField("Password Hanyar", null);
            items.addElement(new MenuItem(this, false, null, 5, "Update"));
            break;

        case 14:
            wrapText("Ngaran dan password ikam akan dikirim lewat SMS ke nomor HP ikam.");
            items.addElement(new MenuItem(this, false, null, 4, null));
            addLabeledField("Nomor HP", MainCanvas.callerNumber);
            items.addElement(new MenuItem(this, false, null, 5, "Lanjut"));
            break;

        case 41:
            wrapText("Masukakan activation kode ikam untuk melakukan panggilan, kirim SMS dan terima keredit geratis!");
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "Masukakan Kode"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "Kirim beasa Kode"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "Ingatakan aku kaina"));
            break;

        case 3:
            wrapText("Tipe Kontak");
            items.addElement(new MenuItem(this, false, null, 5, "mig33"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "Nomor HP"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "MSN"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "Yahoo!"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "AIM"));
            break;

        case 9:
            addLabeledField("Display Ngaran", null);
            addLabeledField("mig33 Username", null);
            addLabeledField("Nomor HP", null);
            addLabeledField("MSN Username", null);
            addLabeledField("Yahoo! ID", null);
            addLabeledField("AIM Username", null);
            items.addElement(new MenuItem(this, false, null, 5, "Update"));
            break;

        case 23:
            wrapText("Bawai kawan ikam untuk bergabung ke mig33. Dapat kan bonus keredit bila inya mengaktiv kan akunnya.");
            items.addElement(new MenuItem(this, false, null, 4, null));
            addLabeledField("Nomor HP", null);
            addLabeledField("Ngaran ikam", null);
            items.addElement(new MenuItem(this, false, null, 5, "Bawi Kawan"));
            break;

        case 20:
            wrapText(MainCanvas.pendingText);
            items.addElement(new MenuItem(this, false, null, 5, "Isi Ulang"));
            items.addElement(new MenuItem(this, false, null, 5, "Transfer keredit"));
            break;

        case 25:
            wrapText("Recharge by:");
            items.addElement(new MenuItem(this, false, null, 5, "Kartu keredit"));
            items.addElement(new MenuItem(this, false, null, 5, "Voucher/Prepaid Card"));
            items.addElement(new MenuItem(this, false, null, 5, "Kirim duit"));
            break;

        case 17:
            addLabeledField("Destination Number", null);
            addLabeledField("Nomor Asli", null);
            items.addElement(new MenuItem(this, false, null, 5, "Panggil Wahini"));
            items.addElement(new MenuItem(this, false, null, 5, "Help?"));
            break;

        case 29:
            addLabeledField("Ngaran Kartu", null);
            addLabeledField("Nomor Kartu Keredit", null);
            addLabeledField("Expiry Date (MMYY)", null);
            addLabeledField("Verification N0. (CVN)", null);
            items.addElement(new MenuItem(this, false, null, 5, "Recharge AUD$10"));
            items.addElement(new MenuItem(this, false, null, 5, "Recharge AUD$20"));
            items.addElement(new MenuItem(this, false, null, 5, "Recharge AUD$50"));
            if(MainCanvas.lastText != null)
                wrapText(MainCanvas.lastText);
            items.addElement(new MenuItem(this, false, null, 5, "Help?"));
            break;

        case 27:
            addLabeledField("Nomor", null);
            items.addElement(new MenuItem(this, false, null, 5, "Isi Ulang"));
            items.addElement(new MenuItem(this, false, null, 5, "Help?"));
            break;

        case 34:
            addLabeledField("Ngaran Room", detail);
            items.addElement(new MenuItem(this, false, null, 5, "Cari"));
            items.addElement(new MenuItem(this, false, null, 5, "Help?"));
            break;

        case 11:
            addLabeledField("Ngaran room hanyar", null);
            items.addElement(new MenuItem(this, false, null, 5, "Tulis"));
            items.addElement(new MenuItem(this, false, null, 5, "Help?"));
            break;

        case 1:
            // The version text is built once from Main.version at construction.
            wrapText((new StringBuffer()).append("Ver: ").append(Main.version).toString());
            wrapText("Web: www.mig33.com");
            wrapText("Wap: wap.mig33.com");
            items.addElement(new MenuItem(this, false, null, 4, null));
            wrapText("Copyright 2006 Example Labs Pty Ltd.");
            break;

        case 12:
        case 18:
        case 26:
        case 28:
        case 35:
        case 36:
        case 37:
        case 39:
            // These screens only display detail, split on newlines; for example "A\n\nB" yields
            // the wrapped lines of A, one separator for the empty line, then the wrapped lines of
            // B, and a trailing newline adds nothing more.
            int lineIndex = 0;
            int lineEnd;
            // one wrapped block per line of the text; empty lines become separators
            for(int lineStart = 0; lineStart < detail.length(); lineStart = lineEnd + 1)
            {
                // When no newline remains, the rest of the text is wrapped and the loop ends;
                // otherwise lineStart jumps past the newline just found.
                if((lineEnd = detail.indexOf("\n", lineStart)) == -1)
                {
                    wrapText(detail.substring(lineStart, detail.length()));
                    break;
                }
                if(detail.substring(lineStart, lineEnd) == null || detail.substring(lineStart, lineEnd).length() == 0)
                    items.addElement(new MenuItem(this, false, null, 4, null));
                else
                    wrapText(detail.substring(lineStart, lineEnd));
            }

            break;

        case 13:
            // Prefills server and port from NetConfig so the current values can be edited in
            // place.
            addLabeledField("Server", NetConfig.server);
            addLabeledField("Port", NetConfig.port);
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "Konek"));
            break;

        case 42:
            wrapText("Silahkan pilih tipe koneksi di bawah ini. bila ikam kada yakin/ragu, cobai TCP dulu. tarimakasih banyak dangsanak lah sudah mamakai mig33 BANJAR ini dari http://fanpage.example");
            items.addElement(new MenuItem(this, false, null, 5, "TCP"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "HTTP"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "Manual"));
            break;

        case 43:
            // The message names the transport by comparing Main.connectionType with Main.TCP;
            // any value other than the TCP one is reported as HTTP.
            wrapText((new StringBuffer()).append("Koneksi sedang di test ").append(Main.connectionType != Main.TCP ? "HTTP" : "TCP").append(" sudah berhasil. Silahkan pilih:").toString());
            items.addElement(new MenuItem(this, false, null, 5, "Masuk"));
            wrapText("Atau");
            items.addElement(new MenuItem(this, false, null, 5, "Pendaftaran"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            break;

        case 15:
            addLabeledField("Username", null);
            items.addElement(new MenuItem(this, false, null, 2, "Password"));
            items.addElement(new MenuItem(this, false, null, 1, "Password"));
            // Initial check state comes from MainCanvas.readSetting, where 1 means checked; the check
            // texts further down follow the same pattern.
            wrapLinkText("Simpan Password", MainCanvas.readSetting(1) == 1, "Simpan Password");
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "Masuk"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "Daftar"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "Kada ingat Password"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "Koneksi Tipe"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            wrapText("Koneksi ke:");
            wrapLinkText("MSN", MainCanvas.readSetting(4) == 1, "MSN");
            wrapLinkText("Yahoo!", MainCanvas.readSetting(5) == 1, "Yahoo!");
            wrapLinkText("AIM", MainCanvas.readSetting(7) == 1, "AIM");
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 4, null));
            wrapLinkText("Tampaiakan kontak offline", MainCanvas.readSetting(6) == 1, "Tampaiakan kontak offline");
            break;

        case 40:
            wrapText("Ini adalah nomor HP ikam . Silahkan ubah bila tasalah");
            items.addElement(new MenuItem(this, false, null, 4, null));
            addLabeledField("Nomor HP", MainCanvas.callerNumber);
            items.addElement(new MenuItem(this, false, null, 5, "Lanjut"));
            break;

        case 22:
            items.addElement(new MenuItem(this, false, null, 2, "Username"));
            // The extra example line is inserted between the label and the field only when detail
            // equals the string tested here.
            if(detail.equals("MSN"))
                wrapText("(e.g. user@mail.com)");
            items.addElement(new MenuItem(this, false, null, 0, "Username"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 2, "Password"));
            items.addElement(new MenuItem(this, false, null, 1, "Password"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "Simpan"));
            break;

        case 8:
            wrapText((new StringBuffer()).append(detail).append(" telah meadd ikam ke daftar kontaknya.").toString());
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "Ijinkan"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "Tolak"));
            items.addElement(new MenuItem(this, false, null, 4, null));
            // Both check texts splice detail into their wording; the first starts checked and the
            // second unchecked, each with its own key.
            wrapLinkText((new StringBuffer("Tambah ")).append(detail).append(" ke daftar kontak ku").toString(), true, "Tambah ke daftar kontak");
            wrapLinkText((new StringBuffer("Berikan nomor HP ku dengan ")).append(detail).toString(), false, "Share Mobile");
            break;

        case 4:
            addLabeledField("mig33 Username", detail);
            wrapLinkText("Berikan nomor HP ku", false, "Share Mobile");
            items.addElement(new MenuItem(this, false, null, 4, null));
            items.addElement(new MenuItem(this, false, null, 5, "Lanjut"));
            break;
        }
        // Works out how many items fit below the header by subtracting item heights until the
        // budget goes negative. With 194 px available and labeled fields costing 15+16+3 each,
        // five fields use 170 px. The next label leaves 9 px and its field drives the budget to
        // -7, so lastVisible becomes that field at index 16, only partly shown.
        firstVisible = 0;
        int remaining = MainCanvas.height - headerHeight;
        int index;
        for(index = 0; index < items.size() && (remaining = remainingAfterItem(index, remaining)) >= 0; index++);
        // If everything fits, the loop ends at items.size() with a non-negative budget, so the
        // last index is the size minus 1.
        lastVisible = remaining < 0 ? index : index - 1;
        int focus = 0;
        // Picks the initial focus: text-only screens start at the top, screens 15 and 40 at their
        // first button, and the rest at the first field, password field or button.
        switch(screenId)
        {
        case 12:
        case 18:
        case 26:
        case 28:
        case 35:
        case 36:
        case 37:
        case 39:
        case 1:
            focus = firstVisible;
            break;

        case 15:
        case 40:
            // The scan stops at the first button, and both of these layouts contain one.
            for(; getItemType(focus) != 5; focus++);
            break;

        default:
            for(; getItemType(focus) != 5 && getItemType(focus) != 0 && getItemType(focus) != 1 && focus < items.size(); focus++);
            break;
        }
        // select also slides the window down one step if the focus lies past lastVisible.
        select(focus);
    }

    /**
     * Appends a label row, an input row holding value as its initial text (null leaves it empty),
     * and a separator, so every labeled field occupies three consecutive indices.
     */
    private void addLabeledField(String label, String value)
    {
        items.addElement(new MenuItem(this, false, null, 2, label));
        items.addElement(new MenuItem(this, false, value != null ? value : null, 0, label));
        items.addElement(new MenuItem(this, false, null, 4, null));
    }

    /**
     * Slides the window one item down without changing the selection, using every item counted at
     * label height as a rough test of whether the list overflows the screen.
     */
    public final void scrollDown()
    {
        synchronized(this)
        {
            if(lastVisible > itemCount() - 1)
                return;
            // The estimate charges labelHeight+1 per item whatever its type; with 20 items at 15
            // px and 194 px available, i is -106 and scrolling proceeds.
            int i = (MainCanvas.height - headerHeight) - itemCount() * (labelHeight + 1);
            if(i < 0)
            {
                if(lastVisible != itemCount() - 1)
                {
                    lastVisible++;
                    firstVisible++;
                }
                // Switches painting to bottom-up so the new lastVisible sits at the lower edge.
                layoutMode = 1;
            }
        }
    }

    /**
     * Moves focus to the next item that can take it and, when that item is at or past the bottom
     * of the window, rebuilds the window backward from it.
     */
    public final void nextItem()
    {
        synchronized(this)
        {
            if(selectedIndex < itemCount() - 1)
            {
                // Focusable means a text field, a password field, a button, or the lead line of a
                // check text, so continuation lines of a wrapped check text are passed over.
                int i = selectedIndex + 1;
                // skip items that cannot take focus
                for(; i <= itemCount() - 1 && getItemType(i) != 0 && getItemType(i) != 1 && getItemType(i) != 5 && (getItemType(i) != 6 || getItemType(i) == 6 && !isLeadLine(i)); i++);
                // With no focusable item ahead, focus and window stay as they are.
                if(i > itemCount() - 1)
                    return;
                if(i >= lastVisible)
                {
                    select(i);
                    // Extends to the last continuation line so the whole wrapped check text comes
                    // into view together with its box line.
                    if(getItemType(i) == 6)
                    {
                        for(; i + 1 <= itemCount() - 1 && getItemType(i + 1) == 6 && !isLeadLine(i + 1); i++);
                    }
                    lastVisible = i;
                    int j = MainCanvas.height - headerHeight;
                    int k;
                    // Walks back from lastVisible spending the screen height; k ends on the first
                    // item that no longer fits, or at -1 if every item from 0 to lastVisible fits.
                    for(k = lastVisible; k >= 0 && (j = remainingAfterItem(k, j)) >= 0; k--);
                    // If space is left over, the list top is reachable, so painting goes top-down
                    // from index 0. Otherwise the partly hidden item k becomes firstVisible and
                    // painting is anchored at the bottom so the newly focused item shows in full.
                    if(j > 0)
                    {
                        firstVisible = k + 1;
                        layoutMode = 0;
                        return;
                    }
                    firstVisible = k;
                    layoutMode = 1;
                    return;
                }
                select(i);
            }
        }
    }

    /**
     * Slides the window one item up without changing the selection, but only when the whole list
     * is taller than the screen; painting then returns to top-down.
     */
    public final void scrollUp()
    {
        synchronized(this)
        {
            if(firstVisible >= 0)
            {
                int i = MainCanvas.height - headerHeight;
                // Sums every item's real height against the space below the header; a negative
                // result means the list overflows.
                for(int j = 0; j < itemCount() && (i = remainingAfterItem(j, i)) >= 0; j++);
                if(i < 0)
                {
                    if(firstVisible > 0)
                    {
                        lastVisible--;
                        firstVisible--;
                    }
                    layoutMode = 0;
                }
            }
        }
    }

    /**
     * Moves focus to the previous focusable item, passing over separators, labels and continuation
     * check lines, and scrolls up so the rows above it that belong to it are visible too.
     */
    public final void previousItem()
    {
        synchronized(this)
        {
            if(selectedIndex > 0)
            {
                int i = selectedIndex - 1;
                // The scan stops at index 0 without testing it, and a result of 0 is never
                // selected, so the first item cannot gain focus through this method.
                for(; i > 0 && (getItemType(i) == 4 || getItemType(i) == 2 || getItemType(i) == 6 && !isLeadLine(i)); i--);
                if(i > 0)
                {
                    select(i);
                    // Steps back over the label and separator rows that precede the target so they
                    // are shown with it.
                    for(; i - 1 >= 0 && (getItemType(i - 1) == 4 || getItemType(i - 1) == 2); i--);
                    // When the target block starts at or above the window top, it becomes the new
                    // top and lastVisible is recomputed forward, ending on the first item that
                    // overflows or on itemCount when all fit.
                    if(i <= firstVisible)
                    {
                        firstVisible = i;
                        int j = MainCanvas.height - headerHeight;
                        int k;
                        for(k = firstVisible; k < itemCount() && (j = remainingAfterItem(k, j)) >= 0; k++);
                        lastVisible = k;
                        layoutMode = 0;
                    }
                }
            }
        }
    }

    // Item types: 0 text field, 1 password field, 2 label, 4 separator, 5 button, 6 check text
    private int remainingAfterItem(int i, int j)
    {
        // Returns the budget j minus the height item i takes: fields fieldHeight+2, labels
        // labelHeight+1, separators separatorHeight, check lines itemHeight+2 and buttons
        // footerHeight+2. Any other type yields 0 rather than j. With a 12 px font a labeled field
        // costs 15+16+3 = 34 px.
        int k = 0;
        switch(getItemType(i))
        {
        case 0:
        case 1:
            k = j - (fieldHeight + 2);
            break;

        case 2:
            k = j - (labelHeight + 1);
            break;

        case 4:
            k = j - separatorHeight;
            break;

        case 6:
            k = j - (itemHeight + 2);
            break;

        case 5:
            k = j - (footerHeight + 2);
            break;
        }
        return k;
    }

    /**
     * Writes the two values into the fields labeled "Username" and "Password", rebuilding each
     * item so the password one is always type 1 and drawn masked. It then focuses the first of
     * them that was left empty.
     */
    public final synchronized void setCredentials(String username, String password)
    {
        int i = -1;
        for(int j = 0; j < itemCount(); j++)
            if(getItemType(j) == 0 || getItemType(j) == 1)
            {
                if(getLabel(j).equals("Username"))
                {
                    items.setElementAt(new MenuItem(this, false, username, 0, "Username"), j);
                    // An empty username always takes the focus index, even over an earlier empty
                    // password, because the password claims it only while none is recorded.
                    if(username == null || username.length() == 0)
                        i = j;
                    continue;
                }
                if(getLabel(j).equals("Password"))
                {
                    items.setElementAt(new MenuItem(this, false, password, 1, "Password"), j);
                    if((password == null || password.length() == 0) && i == -1)
                        i = j;
                }
            } else
            if(getItemType(j) == 5 && i != -1)
                select(i);

    }

    /**
     * These index-based accessors throw from Vector.elementAt for an index outside 0 to itemCount
     * minus 1.
     */
    public final synchronized int itemCount()
    {
        return items.size();
    }

    public final synchronized int getItemType(int i)
    {
        return ((MenuItem)items.elementAt(i)).type;
    }

    /**
     * True only on the first line of a wrapped check text, the line that draws the box and can
     * take focus.
     */
    private synchronized boolean isLeadLine(int i)
    {
        return ((MenuItem)items.elementAt(i)).leadLine;
    }

    public final synchronized boolean isChecked(int i)
    {
        return ((MenuItem)items.elementAt(i)).checked;
    }

    /**
     * Item i and the continuation lines of its check text change together, since the form
     * readers check every line; only the lead line draws the box.
     */
    public final synchronized void setChecked(int i, boolean checked)
    {
        ((MenuItem)items.elementAt(i)).checked = checked;
        for(int j = i + 1; j < items.size() && getItemType(j) == 6 && !isLeadLine(j); j++)
            ((MenuItem)items.elementAt(j)).checked = checked;
    }

    public final synchronized void setValue(int i, String s)
    {
        ((MenuItem)items.elementAt(i)).text = s;
    }

    public final synchronized String getValue(int i)
    {
        return ((MenuItem)items.elementAt(i)).text;
    }

    public final synchronized String getLabel(int i)
    {
        return ((MenuItem)items.elementAt(i)).label;
    }

    /**
     * Clears to white with the small plain proportional font (64, 0 and 8 are FACE_PROPORTIONAL,
     * STYLE_PLAIN and SIZE_SMALL), then draws the items in the direction layoutMode selects.
     */
    public final synchronized void paint(Graphics g)
    {
        g.setFont(Font.getFont(64, 0, 8));
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
        // Screen 42 centers image 40 in the area under the header before any items are drawn, so
        // the items paint over it.
        if(screenId == 42)
        {
            Image img = MainCanvas.getIcon(40);
            int x = (MainCanvas.width - img.getWidth()) / 2;
            // The image is centered vertically in the space below the header and then offset down
            // by headerHeight+1; anchor 20 is TOP|LEFT.
            int y = ((MainCanvas.height - headerHeight + 1) - img.getHeight()) / 2 + headerHeight + 1;
            g.drawImage(img, x, y, 20);
        }
        if(layoutMode == 0)
            paintItemsDown(g);
        else
            paintItemsUp(g);
    }

    /**
     * Draws from firstVisible downward, starting under the header, while each row's start is still
     * on screen; each painter returns its row height, which advances y.
     */
    private void paintItemsDown(Graphics g)
    {
        int y = headerHeight;
        for(int i = firstVisible; y <= MainCanvas.height && i <= itemCount() - 1; i++)
        {
            int itemHeight = 0;
            g.setStrokeStyle(0);
            switch(((MenuItem)items.elementAt(i)).type)
            {
            case 0:
                itemHeight = paintTextField(g, ((MenuItem)items.elementAt(i)).text, y, i == selectedIndex, false);
                break;

            case 1:
                itemHeight = paintTextField(g, ((MenuItem)items.elementAt(i)).text, y, i == selectedIndex, true);
                break;

            case 2:
                itemHeight = paintLabel(g, ((MenuItem)items.elementAt(i)).label, y);
                break;

            case 6:
                itemHeight = paintCheckText(g, ((MenuItem)items.elementAt(i)).label, marginLeft + 2, y, i == selectedIndex, ((MenuItem)items.elementAt(i)).leadLine, ((MenuItem)items.elementAt(i)).checked);
                break;

            case 5:
                itemHeight = paintButton(g, ((MenuItem)items.elementAt(i)).label, marginLeft + 2, y, i == selectedIndex);
                break;

            case 4:
                itemHeight = separatorHeight;
                break;
            }
            y += itemHeight;
        }

        // The header is drawn after the items so it stays on top of anything beneath it.
        paintHeader(g);
        if(firstVisible > 0)
            MainCanvas.drawArrowUp(g, MainCanvas.width - 7, headerHeight + 4);
        // A y past the bottom means at least one item was cut off, so a down arrow is shown.
        if(y > MainCanvas.height)
            MainCanvas.drawArrowDown(g, MainCanvas.width - 10, MainCanvas.height - 7);
    }

    /**
     * Draws from lastVisible upward, starting at the screen height minus footerHeight minus 4, and
     * moves y up by each drawn item's height until the top is passed or index 0 is done.
     */
    private void paintItemsUp(Graphics g)
    {
        int y = (MainCanvas.height - footerHeight) - 4;
        for(int i = lastVisible; y >= 0 && i >= 0; i--)
        {
            int itemHeight = 0;
            switch(((MenuItem)items.elementAt(i)).type)
            {
            case 0:
                itemHeight = paintTextField(g, ((MenuItem)items.elementAt(i)).text, y, i == selectedIndex, false);
                break;

            case 1:
                itemHeight = paintTextField(g, ((MenuItem)items.elementAt(i)).text, y, i == selectedIndex, true);
                break;

            case 2:
                itemHeight = paintLabel(g, ((MenuItem)items.elementAt(i)).label, y);
                break;

            case 6:
                itemHeight = paintCheckText(g, ((MenuItem)items.elementAt(i)).label, marginLeft + 2, y, i == selectedIndex, ((MenuItem)items.elementAt(i)).leadLine, ((MenuItem)items.elementAt(i)).checked);
                break;

            case 5:
                itemHeight = paintButton(g, ((MenuItem)items.elementAt(i)).label, marginLeft + 2, y, i == selectedIndex);
                break;

            case 4:
                itemHeight = separatorHeight;
                break;
            }
            y -= itemHeight;
        }

        paintHeader(g);
        // Arrows appear only when drawing ran past the top; the down arrow also needs lastVisible
        // to fall short of the last item.
        if(y < 0)
        {
            if(firstVisible >= 0)
                MainCanvas.drawArrowUp(g, MainCanvas.width - 7, headerHeight + 4);
            if(lastVisible != itemCount() - 1)
                MainCanvas.drawArrowDown(g, MainCanvas.width - 10, MainCanvas.height - 7);
        }
    }

    /**
     * Picks one of four box images from the selected and checked flags: 3 or 4 when selected, 1 or
     * 2 otherwise, the higher number when checked. Continuation lines draw only text at the same
     * indent.
     */
    private static int paintCheckText(Graphics g, String s, int x, int y, boolean selected, boolean leadLine, boolean checked)
    {
        g.setColor(0, 0, 0);
        // only the first line of a wrapped check text shows the box
        if(leadLine)
            if(selected)
                g.drawImage(MainCanvas.getIcon(checked ? 4 : 3), x, y + 2, 20);
            else
                g.drawImage(MainCanvas.getIcon(checked ? 2 : 1), x, y + 2, 20);
        // The text starts marginLeft plus 12 px past x to clear the box and is centered within
        // itemHeight; the row reports itemHeight+2.
        g.drawString(s, x + marginLeft + 12, (y + itemHeight / 2) - MainCanvas.fontHeight(g) / 2, 20);
        return itemHeight + 2;
    }

    /**
     * Fills the header bar, centers the title with anchor 17 (TOP|HCENTER), and frames both the
     * header and the whole screen.
     */
    private void paintHeader(Graphics g)
    {
        g.setColor(170, 204, 238);
        g.fillRect(2, 2, MainCanvas.width - 3, headerHeight - 1);
        g.setColor(0, 0, 0);
        g.drawString(title, MainCanvas.width / 2, (headerHeight + 2) / 2 - MainCanvas.fontHeight(g) / 2, 17);
        g.drawRect(0, 0, MainCanvas.width - 1, headerHeight + 1);
        g.drawRect(0, 0, MainCanvas.width - 1, MainCanvas.height - 1);
    }

    /**
     * Label text sits at marginLeft, centered vertically in labelHeight, and the row is one pixel
     * taller than the text cell.
     */
    private static int paintLabel(Graphics g, String s, int y)
    {
        g.setColor(0, 0, 0);
        g.drawString(s, marginLeft, y + labelHeight / 2 - MainCanvas.fontHeight(g) / 2, 20);
        return labelHeight + 1;
    }

    /**
     * Draws a box fieldWidth pixels wide: a selected field gets graded orange lines inside a black
     * border, any other field a gray outline.
     */
    private int paintTextField(Graphics g, String s, int y, boolean selected, boolean masked)
    {
        if(selected)
        {
            g.setColor(0, 0, 0);
            g.drawRect(marginLeft, y, fieldWidth, fieldHeight);
            g.setColor(229, 151, 0);
            g.drawLine(marginLeft + 1, y + 1, marginLeft + fieldWidth - 1, y + 1);
            g.setColor(248, 179, 48);
            g.drawLine(marginLeft + 1, y + 2, marginLeft + fieldWidth - 1, y + 2);
            g.setColor(251, 202, 106);
            g.drawRect(marginLeft + 1, y + 2, 1, fieldHeight - 3);
            g.drawRect((marginLeft + fieldWidth) - 2, y + 2, 1, fieldHeight - 3);
            g.setColor(253, 216, 137);
            g.drawLine(marginLeft + 1, (y + fieldHeight) - 2, marginLeft + fieldWidth - 1, (y + fieldHeight) - 2);
            g.setColor(255, 240, 207);
            g.drawLine(marginLeft + 1, (y + fieldHeight) - 1, marginLeft + fieldWidth - 1, (y + fieldHeight) - 1);
        } else
        {
            g.setColor(60, 60, 60);
            g.drawRect(marginLeft, y, fieldWidth, fieldHeight);
        }
        // Null or empty text draws only the box. Masked text becomes one '*' per character before
        // truncateText fits it into fieldWidth-6, so "abc" shows as "***".
        if(s != null && s.length() > 0)
        {
            if(masked)
            {
                StringBuffer passwordText = new StringBuffer();
                for(int i = 0; i < s.length(); i++)
                    passwordText.append('*');

                s = passwordText.toString();
            }
            g.setColor(0, 0, 0);
            g.drawString(MainCanvas.truncateText(s, fieldWidth - 6, g), marginLeft + 4, y + fieldHeight / 2 - MainCanvas.fontHeight(g) / 2, 20);
        }
        // The returned height includes 2 px of spacing, matching the fieldHeight+2 that
        // remainingAfterItem budgets.
        return fieldHeight + 2;
    }

    /**
     * Sizes the button to the label width plus 10 px and footerHeight tall, and draws a bevel with
     * lighter top and left and darker right and bottom edges. It then fills each inner row with
     * the color ColorUtil.blend returns for that row between white and light blue. A 40 px label
     * at x 6 gives endX 56.
     */
    private int paintButton(Graphics g, String s, int x, int y, boolean selected)
    {
        int endX = x + g.getFont().stringWidth(s) + 10;
        int endY = y + footerHeight;
        g.setColor(148, 149, 162);
        g.drawLine(x, endY - 1, x, y + 1);
        g.drawLine(x + 1, y, endX - 1, y);
        g.setColor(90, 91, 100);
        g.drawLine(endX, y + 1, endX, endY - 1);
        g.drawLine(endX - 1, endY, x + 1, endY);
        for(int i = y + 1; i <= endY - 1; i++)
        {
            int c[] = ColorUtil.blend(255, 255, 255, 188, 212, 246, i, y + 1, endY - 1);
            g.setColor(c[0], c[1], c[2]);
            g.drawLine(x + 1, i, endX - 1, i);
        }

        // Selection overlays the same warm colors as a selected field but in reverse order,
        // lightest at the top.
        if(selected)
        {
            g.setColor(255, 240, 207);
            g.drawLine(x + 1, y + 1, endX - 1, y + 1);
            g.setColor(253, 216, 137);
            g.drawLine(x + 1, y + 2, endX - 1, y + 2);
            g.setColor(251, 202, 106);
            g.drawRect(x + 1, y + 2, 1, endY - y - 3);
            g.drawRect(endX - 2, y + 2, 1, endY - y - 3);
            g.setColor(248, 179, 48);
            g.drawLine(x + 1, endY - 2, endX - 1, endY - 2);
            g.setColor(229, 151, 0);
            g.drawLine(x + 1, endY - 1, endX - 1, endY - 1);
        }
        // Resets the small plain font before drawing the label, which is then centered vertically
        // inside the button.
        g.setFont(Font.getFont(64, 0, 8));
        g.setColor(0, 0, 0);
        g.drawString(s, x + 6, y + (endY - y - MainCanvas.fontHeight(g)) / 2, 20);
        return footerHeight + 2;
    }

    /**
     * Sets focus on i and nudges the window: past the bottom it slides the top down one and makes
     * i the last; above the top it makes i the first and lowers the bottom by one. A window of 0
     * to 16 with select(17) becomes 1 to 17, and a jump of several items still moves firstVisible
     * by only one.
     */
    public final synchronized void select(int i)
    {
        if(i > lastVisible)
        {
            firstVisible++;
            lastVisible = i;
        } else
        if(i < firstVisible)
        {
            firstVisible = i;
            lastVisible--;
        }
        selectedIndex = i;
    }

    /**
     * Splits s at single spaces and packs the words greedily into label items no wider than
     * contentWidth; an empty s adds nothing.
     */
    private synchronized void wrapText(String s)
    {
        int ptr = 0;
        int wordCount = 0;
        String word = null;
        String line = "";
        // count the space-separated words
        if(s.length() > 0)
        {
            // Each pass finds the next space and steps past it; when indexOf returns -1, ++ptr
            // becomes 0 and the loop ends. "a b c" counts 3 words, and two spaces in a row count
            // an empty word between them.
            do
            {
                wordCount++;
                ptr = s.indexOf(" ", ptr);
            } while(++ptr > 0);
        }
        ptr = 0;
        // Words come out in order: each one but the last ends at the next space, and the last runs
        // to the end of s.
        for(int i = 0; i < wordCount; i++)
        {
            if(i < wordCount - 1)
            {
                word = s.substring(ptr, s.indexOf(" ", ptr));
                ptr = s.indexOf(" ", ptr) + 1;
            } else
            {
                word = s.substring(ptr, s.length());
            }
            // A word joins the current line if the line plus a space and the word still fits; the
            // first word of a line only needs to fit on its own.
            if(line.length() > 0 && MainCanvas.measureGraphics.getFont().stringWidth((new StringBuffer()).append(line).append(" ").append(word).toString()) <= contentWidth)
            {
                line = line.concat((new StringBuffer(" ")).append(word).toString());
            } else
            if(line.length() == 0 && MainCanvas.measureGraphics.getFont().stringWidth(word) <= contentWidth)
            {
                line = line.concat(word);
            } else
            {
                // Otherwise the line so far is emitted and the word starts a new one. A word too
                // wide even on its own is kept whole, and when that happens on an empty line an
                // empty label is emitted first.
                items.addElement(new MenuItem(this, false, null, 2, line));
                line = word;
            }
            // The last word flushes whatever line remains, so any non-empty text ends on a label
            // item.
            if(i + 1 == wordCount)
                items.addElement(new MenuItem(this, false, null, 2, line));
        }

    }

    /**
     * Wraps words the same way as wrapText, but every line becomes a check-text item sharing
     * checked and key. Lines are narrowed by 19 px plus marginLeft to leave room for the box, so a
     * contentWidth of 170 leaves 147 px.
     */
    private synchronized void wrapLinkText(String s, boolean checked, String key)
    {
        int ptr = 0;
        int wordCount = 0;
        String word = null;
        String line = "";
        boolean leadLine = true;
        if(s.length() > 0)
        {
            do
            {
                wordCount++;
                ptr = s.indexOf(" ", ptr);
            } while(++ptr > 0);
        }
        ptr = 0;
        for(int i = 0; i < wordCount; i++)
        {
            if(i < wordCount - 1)
            {
                word = s.substring(ptr, s.indexOf(" ", ptr));
                ptr = s.indexOf(" ", ptr) + 1;
            } else
            {
                word = s.substring(ptr, s.length());
            }
            if(line.length() > 0 && MainCanvas.measureGraphics.getFont().stringWidth((new StringBuffer()).append(line).append(" ").append(word).toString()) <= (contentWidth - 19) - marginLeft)
            {
                line = line.concat((new StringBuffer(" ")).append(word).toString());
            } else
            if(line.length() == 0 && MainCanvas.measureGraphics.getFont().stringWidth(word) <= (contentWidth - 19) - marginLeft)
            {
                line = line.concat(word);
            } else
            {
                // Only the first emitted line carries leadLine, so it alone draws the box and
                // takes focus; the later lines are continuations.
                items.addElement(new MenuItem(this, leadLine, checked, key, 6, line));
                line = word;
                leadLine = false;
            }
            if(i + 1 == wordCount)
            {
                // Text that fits on one line is emitted here and is still the lead line.
                items.addElement(new MenuItem(this, leadLine, checked, key, 6, line));
                leadLine = false;
            }
        }

    }

}
