/*
 * Plugin that adds a "Boo!" menu to the form during setup and removes it during cleanup; choosing
 * the menu's one item shows a message dialog over the form.
 */
package Braratia.psychomorph.batchable;

import Braratia.psychomorph.Plugin;
import Braratia.psychomorph.PsychoMorphForm;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * A test menu to show how to add menus to PsychoMorphForm
 */
public class AddMenuTest implements Plugin
{
    PsychoMorphForm psychomorph;
    /**
     * Static, so the latest setup overwrites it and cleanup removes only that menu.
     */
    static JMenu menu;

    public AddMenuTest()
    {
    }

    public boolean setup( PsychoMorphForm psychomorph )
    {
        this.psychomorph = psychomorph;
        JMenuItem anItem;
        anItem = new JMenuItem( "Boo!" );
        anItem.addActionListener( new ActionListener() {
        public void actionPerformed( ActionEvent e )
        {
            // AddMenuTest.this is needed here because plain this is the listener.
            JOptionPane.showMessageDialog( AddMenuTest.this.psychomorph, "Boo!" );
        }
        });
        menu = new JMenu( "Boo!" );
        menu.add( anItem );
        psychomorph.addMenu( menu );
        return true;
    }

    public boolean cleanup( PsychoMorphForm psychomorph )
    {
        psychomorph.removeMenu( menu );
        return true;
    }
}
