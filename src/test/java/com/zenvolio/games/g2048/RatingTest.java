package com.zenvolio.games.g2048;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvolio.games.g2048.actions.GetFullTopAction;
import com.zenvolio.games.g2048.actions.core.RuntimeStorage;
import com.zenvolio.games.g2048.actions.data.GetFullTopArgs;
import com.zenvolio.games.g2048.data.SharedStorage;
import com.zenvolio.games.g2048.net.core.URLRequest;
import com.zenvolio.games.g2048.net.data.UserData;
import com.zenvolio.games.g2048.net.requests.BaseRequest;
import com.zenvolio.games.g2048.net.requests.GetRatingRequest;
import com.zenvolio.games.g2048.net.requests.GetUserRequest;
import com.zenvolio.games.g2048.scoring.HSIncomingSMS;
import com.zenvolio.games.g2048.tools.events.Event;
import com.zenvolio.games.g2048.tools.tasks.Task;
import com.zenvolio.games.g2048.tools.tasks.TaskEvent;
import com.zenvolio.games.g2048.tools.tasks.TasksQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.ScoringStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the rating tab against a ScoringStub that the app reaches as its HTTP proxy. Loading
 * happens off the main thread, so the helpers poll with short sleeps and idle the looper.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    private static final String URL = "http://scoring.example/s/87-";
    private Application app;
    private ScoringStub stub;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        SharedStorage.getInstance(app).setNickname("Neo");
        // Clears the "body" default preference left behind by an earlier test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("body").commit();
        stub = ScoringStub.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        // The activity is destroyed before the stub stops, and the properties are cleared so later
        // test classes connect directly.
        controller.destroy();
        stub.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void withoutSmsTheTopSeven() throws Exception {
        // With no player saved, the list holds only the first seven ranks and nothing is
        // highlighted.
        assertEquals(List.of("1 Anna", "2 Denis", "3 Igor", "4 Clara", "5 Fedor", "6 Lev", "7 Galina"), openRating());
        assertNull(highlighted());
    }

    @Test
    public void playerInTheTopIsHighlightedInIt() throws Exception {
        // The number after the link becomes the saved msisdn. A player inside the top seven adds
        // no extra rows.
        Sms.receive(app, "+79000000000", "Clara, your result is counted: " + URL + "79990000003");
        assertEquals(7, openRating().size());
        assertEquals("4 Clara", highlighted());
    }

    @Test
    public void lowerPlayerGetsTopThreeAndTheRowsFromOneAbove() throws Exception {
        Sms.receive(app, "+79000000000", "Katya, your result is counted: " + URL + "79990000009");
        // A player below the top gets ranks 1 to 3, a blank separator row, then one rank above
        // through two below: rank 10 gives 9 to 12.
        assertEquals(List.of("1 Anna", "2 Denis", "3 Igor", " ", "9 Boris", "10 Katya", "11 Nikita", "12 Elena"), openRating());
        assertEquals("10 Katya", highlighted());
    }

    @Test
    public void unknownPlayerStillGetsTheTopSeven() throws Exception {
        Sms.receive(app, "+79000000000", "Ghost, your result is counted: " + URL + "70000000000");
        // An msisdn the server does not know falls back to the top seven.
        assertEquals("7 Galina", openRating().get(6));
        assertNull(highlighted());
    }

    @Test
    public void smsWhileRatingShownIsSavedAndReloads() throws Exception {
        assertEquals(7, openRating().size());
        Sms.receive(app, "+79000000000", "Maria, your result is counted: " + URL + "79990000011");
        // The SMS is saved at once. The open list reloads asynchronously, hence the polling below.
        assertEquals("79990000011", HSIncomingSMS.load(app).getMsisdn());
        for (int i = 0; i < 100 && highlighted() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("8 Maria", highlighted());
        // Only the top three keep a coloured position cell, even when row views are reused.
        assertEquals(List.of("1", "2", "3"), rankColoured());
    }

    /** The ranks whose position cell has a colour, each row bound into the view of the row before, as a scrolled list reuses them. */
    private List<String> rankColoured() {
        ListView list = main.findViewById(R.id.list_view);
        List<String> coloured = new ArrayList<>();
        View row = null;
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            row = list.getAdapter().getView(i, row, list);
            TextView position = row.findViewById(R.id.player_position_text);
            if (position.getBackground() != null) {
                coloured.add(position.getText().toString());
            }
        }
        return coloured;
    }

    @Test
    public void unreachableServerLeavesAnEmptyUsableTab() throws Exception {
        // With the stub stopped, every request fails.
        stub.stop();
        // A failed load still hands an adapter to the list, because waitForRows asserts one, and
        // the list is empty.
        assertEquals(List.of(), openRating());
        main.findViewById(R.id.game_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.game_board));
    }

    @Test
    public void plainSmsKeepsTheSavedPlayer() {
        Sms.receive(app, "+79000000000", "Katya, your result is counted: " + URL + "79990000009");
        // A message without the result link leaves the saved msisdn untouched.
        Sms.receive(app, "+79000000001", "See you at 5-6");
        assertEquals("79990000009", HSIncomingSMS.load(app).getMsisdn());
    }

    @Test
    public void actionSendsTheRequestItCreates() throws Exception {
        RuntimeStorage storage = new RuntimeStorage();
        // The override shows that the action sends whatever request it builds. The user reply
        // still lands as UserData under KEY_RESULT_TOP_LIST.
        assertEquals("completed", run(new GetFullTopAction(main, storage, new GetFullTopArgs("2")) {
            @Override
            protected BaseRequest createRequest(Context context, Intent intent) {
                return new GetUserRequest(context, intent);
            }
        }));
        assertTrue(((List<?>) storage.get(RuntimeStorage.KEY_RESULT_TOP_LIST)).get(0) instanceof UserData);
    }

    @Test
    public void postWithHeadersIsAnswered() throws Exception {
        assertEquals("completed", run(request(BaseRequest.getBaseBuilder(app).addPath("user").addPath("get")
                .addQueryParam(GetRatingRequest.QUERY_GAME_ID, 87).setMethod("POST").setPostData("{}"))));
    }

    @Test
    public void queryValueWithASpaceIsSent() throws Exception {
        // A space in a query value still completes, unlike a space in a path segment below.
        assertEquals("completed", run(new GetRatingRequest(app, new Intent().putExtra(GetRatingRequest.QUERY_USER_UID, "Anna Maria"))));
    }

    @Test
    public void unparsableUrlCancelsTheRequest() throws Exception {
        // A space in a path segment makes the URL unparsable, and the request reports canceled.
        assertEquals("canceled", run(request(BaseRequest.getBaseBuilder(app).addPath("top players"))));
    }

    @Test
    public void removedQueuedTaskNeverStarts() {
        // With TasksQueue(1) the second task waits queued while the first runs.
        TasksQueue queue = new TasksQueue(1);
        Step first = new Step();
        Step second = new Step();
        queue.addTask(first);
        queue.addTask(second);
        queue.start();
        queue.removeTask(second, true);
        // Completing the first task is when the queue would start the next one, so the removed
        // task must not start here.
        first.complete();
        assertEquals(0, second.starts);
    }

    @Test
    public void stoppedQueueRestartsItsTaskOnStart() {
        TasksQueue queue = new TasksQueue(1);
        Step step = new Step();
        queue.addTask(step);
        queue.start();
        // stop() then start() starts the same task again, which gives two starts.
        queue.stop();
        queue.start();
        assertEquals(2, step.starts);
    }

    /** A task that counts its starts and completes when told. */
    private static class Step extends Task {
        int starts;

        @Override
        public void start() {
            starts++;
        }

        @Override
        public void stop() {
        }

        /**
         * COMPLETED is the event that lets the queue move on.
         */
        void complete() {
            dispatchEvent(new TaskEvent(TaskEvent.COMPLETED, this));
        }
    }

    /** A rating request that sends what the builder holds. */
    private BaseRequest request(URLRequest.URLRequestBuilder builder) {
        // The empty Intent leaves the URL entirely to the builder.
        return new GetRatingRequest(app, new Intent()) {
            @Override
            public URLRequest createRequest() {
                return builder.build();
            }
        };
    }

    /** Starts the task and gives the type of its first "completed" or "canceled" event, null if none came. */
    private String run(Task task) throws Exception {
        BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        // The listeners are added before start(), so an event fired during start() is not missed.
        task.addEventListener("completed", events::add);
        task.addEventListener("canceled", events::add);
        task.start();
        Event event = events.poll(5, TimeUnit.SECONDS);
        return event == null ? null : event.getType();
    }

    private List<String> openRating() throws Exception {
        main.findViewById(R.id.rating_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return waitForRows(0);
    }

    /** Waits for the chain to hand its list to the view, and for more than {@code after} rows. */
    private List<String> waitForRows(int after) throws Exception {
        ListView list = main.findViewById(R.id.list_view);
        // At most 100 polls of 50 ms, about 5 s. The list is looked up again on each pass in case
        // a new view has taken its place.
        for (int i = 0; i < 100 && (list.getAdapter() == null || rows().size() <= after); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            list = main.findViewById(R.id.list_view);
        }
        assertNotNull("no rating arrived", list.getAdapter());
        return rows();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = main.findViewById(R.id.list_view);
        ListAdapter adapter = list.getAdapter();
        // Header and footer rows are skipped. Each row reads as "rank nickname".
        for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            rows.add(text(adapter, i, R.id.player_position_text) + " " + text(adapter, i, R.id.player_nickname));
        }
        return rows;
    }

    private String highlighted() {
        ListView list = main.findViewById(R.id.list_view);
        int selected = app.getResources().getColor(R.color.selected_player_color);
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            // Rows are built without a reused view, so their backgrounds come from the adapter
            // alone. Every row must have a ColorDrawable background or the cast fails.
            if (((ColorDrawable) list.getAdapter().getView(i, null, list).getBackground()).getColor() == selected) {
                return text(list.getAdapter(), i, R.id.player_position_text) + " " + text(list.getAdapter(), i, R.id.player_nickname);
            }
        }
        return null;
    }

    private String text(ListAdapter adapter, int position, int id) {
        return ((TextView) adapter.getView(position, null, main.findViewById(R.id.list_view)).findViewById(id)).getText().toString();
    }
}
