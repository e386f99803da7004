/*
 * Process-wide registry of open BaseDialogs kept in a LinkedList used as a stack: push adds at the
 * head and getFirst reads the top. Showing a dialog can pop earlier ones with the same name, and
 * the previous top is hidden 180 ms later. Removing a dialog can reveal the new top, and
 * bringToFront pops down to a named dialog. The Handler is bound to the thread that first calls
 * getInstance.
 */
package cn.sy233;

import android.app.FragmentTransaction;
import android.os.Handler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class DialogManager {

    /**
     * Created lazily under the class lock; the stack itself has no locking.
     */
    private static DialogManager instance;
    private LinkedList<BaseDialog> dialogStack;
    private Handler handler;

    public static synchronized DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    private DialogManager() {
        dialogStack = new LinkedList<>();
        // new Handler() binds to the calling thread's Looper, so the first getInstance must run on
        // a thread that has one.
        handler = new Handler();
    }

    public void showDialog(final BaseDialog dialog) {

        if (dialogStack.size() > 0) {
            final BaseDialog top = dialogStack.getFirst();

            // Same-name popping happens only when the current top has defaultType.
            if (top.windowType == BaseDialog.defaultType) {
                // Set when any stacked dialog has the new dialog's name.
                boolean dismissed = false;
                for (BaseDialog dlg : dialogStack) {
                    if (!dlg.getDialogName().equals(dialog.getDialogName())) {
                        continue;
                    }
                    dismissed = true;
                    break;
                }

                if (dismissed) {
                    boolean discarded = false;
                    // Dismisses and removes dialogs from the top down to, and including, the first
                    // one with that name. For example, with stack [C, B, A] and B shown, C and B
                    // go and A stays.
                    Iterator<BaseDialog> iterator = dialogStack.iterator();
                    while (iterator.hasNext()) {
                        BaseDialog dlg = iterator.next();
                        if (dialog.getDialogName().equals(dlg.getDialogName())) {
                            discarded = true;
                        }
                        dlg.dismiss();
                        iterator.remove();
                        if (discarded) {
                            break;
                        }

                    }

                }
            }

            // top is the head read before the popping loop.
            if (top.isCloseable()) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // A top with no fragment manager at that point is skipped.
                        if (top.getFragmentManager() != null) {
                            FragmentTransaction transaction = top.getFragmentManager()
                                    .beginTransaction();
                            transaction.hide(top);
                            transaction.commitAllowingStateLoss();
                        }

                    }
                }, 180);
            }
        }

        // The new dialog becomes the head.
        dialogStack.push(dialog);
    }

    /**
     * With show true, the new head, if closeable, is shown again, gets its window background
     * reapplied and has onResume called directly.
     */
    public void removeDialog(BaseDialog dialog, boolean show) {

        if (dialogStack.contains(dialog)) {
            dialogStack.remove(dialog);
        }
        if (dialogStack.size() > 0 && show) {
            final BaseDialog top = dialogStack.getFirst();
            if (top.isCloseable()) {
                FragmentTransaction transaction = top.getFragmentManager()
                        .beginTransaction();
                transaction.show(top);
                transaction.commitAllowingStateLoss();
                top.applyWindowBackground();
                top.onResume();
            }
        }
    }

    public void bringToFront(String name) {

        // Removes and dismisses each dialog above the first one named name, setting closeOnDestroy
        // false. It then shows the match if it is closeable. With no match, every dialog is
        // dismissed.
        ListIterator<BaseDialog> iterator = dialogStack.listIterator();

        while (iterator.hasNext()) {
            BaseDialog dlg = iterator.next();
            if (!dlg.getDialogName().equals(name)) {
                iterator.remove();
                dlg.closeOnDestroy = false;
                dlg.dismiss();
                continue;
            }

            if (dlg.isCloseable()) {
                FragmentTransaction transaction = dlg.getFragmentManager().beginTransaction();
                transaction.show(dlg);
                transaction.commitAllowingStateLoss();
                dlg.applyWindowBackground();
                dlg.onResume();
            }
            break;
        }
    }

    /**
     * Removes the dialog without dismissing it or revealing another.
     */
    public void discardDialog(BaseDialog dialog) {
        dialogStack.remove(dialog);

    }

    public int getStackSize() {
        return dialogStack.size();
    }

    /**
     * Dismisses all dialogs: the stack is cleared first, then a copy of it is dismissed.
     */
    public void dismissAll() {
        // Dismissal works on a copy, so any removeDialog call triggered by a dismiss finds nothing
        // to remove or reveal.
        LinkedList<BaseDialog> tmp = new LinkedList<>(dialogStack);
        dialogStack.clear();
        for (BaseDialog dialog : tmp) {
            dialog.dismiss();
        }
        tmp.clear();

    }
}
