/*
 * Shows one job's number, name, location and description, lets the user switch those fields into
 * editors, saves them to a GeoGpsDatabase and lists the files in the job's attachment folder. The
 * item_id argument picks the path: "-1" starts a new job, whose number generateJobNumber derives
 * from the stored jobs, while any other value is parsed as a job id and loaded by loadJob. saveJob
 * inserts on the first save of a new job and then sets mode to 1, so later saves update the same
 * row, found through jobId or currentJob. onCreate has to run before onCreateView, because the
 * preferences and folder it reads are used by every database and folder method.
 */
package eu.belnelio;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.belnelio.data.GeoGpsDatabase;
import eu.belnelio.data.model.Job;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * <p>Fragment with Job Object details </p>
 *
 * @see Fragment
 */
public class JobDetailFragment extends Fragment
{
    /***************************************************************************************************************************************************************************************************************
     *
     * Variables
     *
     ***************************************************************************************************************************************************************************************************************/
    /**
     * currentJob Currently selected Job
     */
    public Job currentJob;
    private ArrayList<String> attachments = new ArrayList<String>();
    /**
     * Row id returned by insertJob when a new job is first saved. loadJob reads it back when
     * item_id is "-1", since that argument carries no usable id.
     */
    private long jobId;
    /**
     * Text of the form "number/year" built by generateJobNumber. saveJob stores it on the new job,
     * and getAttachmentDir derives the new job's folder name from it.
     */
    private String jobNumber;
    /**
     * Numeric part of the generated job number, stored on the job by saveJob in add mode.
     */
    private int nextNumber;
    private String jobTitle;
    /**
     * numberView TextView with Job number
     */
    public TextView numberView;
    private TextView viewName;
    public EditText editName;
    private String name;
    private TextView viewLocation;
    private EditText editLocation;
    private String location;
    private TextView viewDescription;
    private EditText editDescription;
    private String description;
    private List<Job> jobs;
    /**
     * Each method that opens the database assigns a fresh connection here. deleteJob uses
     * whichever instance was assigned last.
     */
    private GeoGpsDatabase database;
    /**
     * Formats the job date that loadJob shows after the job number.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");
    private DecimalFormat decimalFormat = new DecimalFormat("#.##");
    /**
     * Folder prefix read in onCreate. "geogps.db" is appended with no separator, so the value must
     * end with one for the database file to land inside the folder.
     */
    private String dbFolder;
    private View rootView;
    private Typeface typeface;
    private LinearLayout actionPanel1;
    private LinearLayout actionPanel2;
    private Button mailButton;
    /**
     * Name of the attachment last picked in the spinner. It stays null until the listener set in
     * loadAttachments fires.
     */
    private String selectedAttachment;
    // Mode = 0 - add
    // Mode = 1 - edit
    private int mode = 0;
    /**
     * Assigned in onCreate and read by generateJobNumber and getAttachmentDir.
     */
    private SharedPreferences preferences;
    /**
     * Error messages and more
     */
    private String errorSuffix = "";

    /***************************************************************************************************************************************************************************************************************
     *
     * Methods
     *
     ***************************************************************************************************************************************************************************************************************/

    /**
     * Recursive deleting of Job Folders
     */
    private boolean deleteRecursive(File fileOrDirectory)
    {
        // Children are deleted first because File.delete fails on a directory that still has
        // entries. A failed child only raises a toast, and the walk goes on.
        if (fileOrDirectory.isDirectory()) for (File child : fileOrDirectory.listFiles())
            if (!deleteRecursive(child)) Toast.makeText(rootView.getContext(),
                    getString(R.string.gps_49), Toast.LENGTH_SHORT).show();

        // The result covers only this path, so a failed child also shows up here as a failed
        // delete of its still non-empty parent.
        return fileOrDirectory.delete();
    }

    /**
     * Switch views to editors for a new Job
     */
    private void setupNewJobViews()
    {
        // Action panels and the mail button stay hidden until loadJob shows them again after the
        // first save.
        actionPanel1.setVisibility(View.GONE);
        actionPanel2.setVisibility(View.GONE);
        mailButton.setVisibility(View.GONE);
        // Generate default number
        numberView.setText(getString(R.string.gps_40) + generateJobNumber());
        // View and Edit Job Names
        try
        {
            // Each field group has its own try, so a missing view only shows a toast and the
            // remaining groups are still switched to editors.
            viewName = (TextView) rootView.findViewById(R.id.view_name);
            viewName.setTypeface(typeface);
            editName = (EditText) rootView.findViewById(R.id.edit_name);
            editName.setTypeface(typeface);
            viewName.setVisibility(View.GONE);
            editName.setVisibility(View.VISIBLE);
        } catch (Exception e)
        {
            Toast.makeText(
                    rootView.getContext(),
                    getString(R.string.gps_41),
                    Toast.LENGTH_LONG).show();
        }
        // View and Edit Job Locations
        try
        {
            viewLocation = (TextView) rootView
                    .findViewById(R.id.view_location);
            viewLocation.setTypeface(typeface);
            editLocation = (EditText) rootView
                    .findViewById(R.id.edit_location);
            editLocation.setTypeface(typeface);
            viewLocation.setVisibility(View.GONE);
            editLocation.setVisibility(View.VISIBLE);
        } catch (Exception e)
        {
            Toast.makeText(
                    rootView.getContext(),
                    getString(R.string.gps_44),
                    Toast.LENGTH_LONG).show();
        }
        // View and Edit Job Descriptions
        try
        {
            viewDescription = (TextView) rootView
                    .findViewById(R.id.view_description);
            viewDescription.setTypeface(typeface);
            editDescription = (EditText) rootView
                    .findViewById(R.id.edit_description);
            editDescription.setTypeface(typeface);
            viewDescription.setVisibility(View.GONE);
            editDescription.setVisibility(View.VISIBLE);
        } catch (Exception e)
        {
            Toast.makeText(
                    rootView.getContext(),
                    getString(R.string.gps_46),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Generate number to new Job
     */
    private String generateJobNumber()
    {
        // Stays 0 when no jobs are stored, so the first job gets the configured start number.
        int previousNumber = 0;

        SimpleDateFormat yearFormat = new SimpleDateFormat(
                "yyyy", Locale.getDefault());
        Date currentDate = new Date();
        // The preference holds text, so a non-numeric value throws here, outside the try below.
        int startNumber = Integer.parseInt(
                preferences.getString("edittext_preference_numbering", "1"));
        try
        {
            database = new GeoGpsDatabase(
                    getActivity(), dbFolder + "geogps.db");

            // Go through all Job
            for (Job localJob : database.getJobs(0))
            {
                // Keeps the number of the last job in the order getJobs(0) returns, which is not
                // necessarily the largest.
                previousNumber = localJob.getNumber();
            }
            // Example: a start number of 1 and a last stored number of 7 give 8.
            nextNumber = startNumber + previousNumber;

            // Zamknij bazę danych
            database.close();
            Log.d("MyJobDetailFragment", "Nowe ID = " + nextNumber + " =" + startNumber + "+ " + previousNumber);

        } catch (Exception e)
        {
            // If reading the jobs fails, numbering restarts at the configured start value.
            nextNumber = startNumber;
            database.close();
            Log.d("MyJobDetailFragment", "Error Nowe ID " + nextNumber);
        }

        // The year comes from the default-locale formatter, so the 8 above becomes "8/" followed
        // by the four-digit current year.
        jobNumber = nextNumber + "/" + yearFormat.format(currentDate);
        return jobNumber;
    }

    /**
     * Load Job from Database
     */
    public void loadJob()
    {
        // "-1" means the job was created in this fragment, so it is reloaded through jobId. The
        // arguments and this key must be present, or equals throws.
        if (getArguments().getString("item_id")
                .equals("-1"))
        {
            database = new GeoGpsDatabase(
                    getActivity(), dbFolder + "geogps.db");
            jobs = database.getJobs(0);
            try
            {
                // Any lookup failure leaves an empty Job, whose null fields show as "..."
                // placeholders below.
                currentJob = database.getJob(jobId);
            } catch (Exception e)
            {
                currentJob = new Job();
            }
            database.closeDatabase();
        } else
        {
            if (getArguments().containsKey("item_id"))
            {

                database = new GeoGpsDatabase(
                        getActivity(), dbFolder + "geogps.db");
                jobs = database.getJobs(0);
                try
                {
                    // item_id is parsed as an int. A non-numeric value falls into the catch, and
                    // an empty Job is shown.
                    currentJob = database.getJob(Integer.parseInt(getArguments()
                            .getString("item_id")));
                }
                catch (Exception e)
                {
                    currentJob = new Job();
                }
                // Only this branch refreshes the spinner, and it does so after currentJob is set,
                // because getAttachmentDir reads its job number.
                loadAttachments();
                database.closeDatabase();
            }
        }
        // View and Edit No.
        try
        {
            // If currentJob or its date is null, an exception lands in the catch, and only the
            // label is shown.
            jobTitle = currentJob.getJobNumber();
            if (jobTitle != null)
            {
                // The line reads as label, a space, the job number, " z ", then the date as
                // yyyy-MM-dd.
                numberView.setText(getString(R.string.gps_40) + " "
                        + jobTitle + " z " + dateFormat.format(currentJob.getDate()));
                getActivity().setTitle(jobTitle);
            } else
            {
                numberView.setText(getString(R.string.gps_40) + "...");
            }
        } catch (Exception e)
        {
            numberView.setText(getString(R.string.gps_40));
        }
        // View and Edit Job Names
        try
        {
            viewName = (TextView) rootView.findViewById(R.id.view_name);
            viewName.setTypeface(typeface);
            editName = (EditText) rootView.findViewById(R.id.edit_name);
            editName.setTypeface(typeface);
            // The view shows the label plus the value, while the editor gets the bare value, so
            // the label never becomes part of a saved name.
            name = currentJob.getName();
            if (name != null)
            {
                viewName.setText(getString(R.string.gps_41) + name);
            } else
            {
                viewName.setText(getString(R.string.gps_41) + "...");
            }
            viewName.setVisibility(View.VISIBLE);
            // A null value is skipped, so the editor keeps whatever text it already had.
            if (name != null)
            {
                editName.setText(name);
            }
            editName.setVisibility(View.GONE);
        } catch (Exception e)
        {
            Toast.makeText(
                    rootView.getContext(),
                    getString(R.string.gps_42),
                    Toast.LENGTH_LONG).show();
        }
        // View and Edit Job Locations
        try
        {
            viewLocation = (TextView) rootView
                    .findViewById(R.id.view_location);
            viewLocation.setTypeface(typeface);
            editLocation = (EditText) rootView
                    .findViewById(R.id.edit_location);
            editLocation.setTypeface(typeface);
            location = currentJob.getLocation();
            if (location != null)
            {
                viewLocation.setText(getString(R.string.gps_43) + location);
            } else
            {
                viewLocation.setText(getString(R.string.gps_43) + "...");
            }
            viewLocation.setVisibility(View.VISIBLE);
            if (location != null)
            {
                editLocation.setText(location);
            }
            editLocation.setVisibility(View.GONE);
        } catch (Exception e)
        {
            Toast.makeText(
                    rootView.getContext(),
                    getString(R.string.gps_44),
                    Toast.LENGTH_LONG).show();
        }
        // View and Edit Job Descriptions
        try
        {
            viewDescription = (TextView) rootView
                    .findViewById(R.id.view_description);
            viewDescription.setTypeface(typeface);
            editDescription = (EditText) rootView
                    .findViewById(R.id.edit_description);
            editDescription.setTypeface(typeface);
            description = currentJob.getDescription();
            if (description != null)
            {
                viewDescription.setText(getString(R.string.gps_45)
                        + description);
            } else
            {
                viewDescription.setText(getString(R.string.gps_45) + "...");
            }
            viewDescription.setVisibility(View.VISIBLE);
            if (description != null)
            {
                editDescription.setText(description);
            }
            editDescription.setVisibility(View.GONE);
        } catch (Exception e)
        {
            Toast.makeText(
                    rootView.getContext(),
                    getString(R.string.gps_46),
                    Toast.LENGTH_LONG).show();
        }

        // Panels are shown last, so a completed load leaves the screen in view mode.
        actionPanel1.setVisibility(View.VISIBLE);
        actionPanel2.setVisibility(View.VISIBLE);
        mailButton.setVisibility(View.VISIBLE);
    }

    /**
     * Delete Job given by id
     */
    public void deleteJob()
    {
        // The row is removed first and the folder named after the job number second, so a folder
        // failure still leaves the row deleted.
        database.deleteJob(currentJob.getId());
        try
        {
            // getAttachmentDir is evaluated again in the catch to name the folder in the message.
            deleteRecursive(new File(getAttachmentDir()));
        } catch (Exception e)
        {
            Toast.makeText(
                    rootView.getContext(),
                    getString(R.string.gps_47)
                            + getAttachmentDir(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Change View Text to View Editors
     */
    public void showEditFields()
    {
        // Reloading first copies the stored values into the editors, so text left in them from
        // before is replaced.
        loadJob();
        actionPanel1.setVisibility(View.GONE);
        actionPanel2.setVisibility(View.GONE);
        mailButton.setVisibility(View.GONE);
        editName.setVisibility(View.VISIBLE);
        viewName.setVisibility(View.GONE);
        editLocation.setVisibility(View.VISIBLE);
        viewLocation.setVisibility(View.GONE);
        editDescription.setVisibility(View.VISIBLE);
        viewDescription.setVisibility(View.GONE);
    }

    /**
     * Save Job to Database by corresponding method
     */
    public void saveJob()
    {
        // Edit
        if (mode == 1)
        {
            try
            {
                // In edit mode the stored job is looked up by currentJob's id.
                database = new GeoGpsDatabase(
                        getActivity(), dbFolder + "geogps.db");
                // Only name, location and description are overwritten; the number and other stored
                // fields keep their values.
                Job updateJob = database.getJob(currentJob.getId());
                // Concatenating with "" turns the Editable into a String, so an empty editor saves
                // an empty string rather than null.
                updateJob.setName("" + editName.getText());
                updateJob.setLocation("" + editLocation.getText());
                updateJob.setDescription("" + editDescription.getText());
                database.updateJob(updateJob);
                database.closeDatabase();
                // Reloads the saved values into the views before the visibility swap below returns
                // to view mode.
                loadJob();

                actionPanel1.setVisibility(View.VISIBLE);
                actionPanel2.setVisibility(View.VISIBLE);
                mailButton.setVisibility(View.VISIBLE);
                editName.setVisibility(View.GONE);
                viewName.setVisibility(View.VISIBLE);
                editLocation.setVisibility(View.GONE);
                viewLocation.setVisibility(View.VISIBLE);
                editDescription.setVisibility(View.GONE);
                viewDescription.setVisibility(View.VISIBLE);
                // Refreshes the spinner, since the attachment folder follows the stored job
                // number.
                loadAttachments();
            } catch (Exception e)
            {
                Toast.makeText(rootView.getContext(), getString(R.string.gps_48), Toast.LENGTH_SHORT).show();
            }
            // Runs even after a failed update, so the screen returns to the stored values in view
            // mode.
            loadJob();
        }
        //Add new
        if (mode == 0)
        {
            try
            {
                database = new GeoGpsDatabase(
                        getActivity(), dbFolder + "geogps.db");

                // A fresh Job carries only the generated number and the edited text; the database
                // supplies the id.
                Job newJob = new Job();
                newJob.setNumber(nextNumber);
                newJob.setJobNumber(jobNumber);
                newJob.setName("" + editName.getText());
                newJob.setLocation("" + editLocation.getText());
                newJob.setDescription("" + editDescription.getText());

                // The returned id is kept in jobId for later reloads through loadJob's "-1"
                // branch.
                jobId = database.insertJob(newJob);
                // Later saves take the update branch. That branch sits above this one, so it does
                // not run again in this same call.
                mode = 1;
                try
                {
                    // View and Edit No.
                    currentJob = database.getJob(jobId);
                    // Shows the bare job number until loadJob below replaces it with the labelled
                    // form.
                    numberView.setText(currentJob.getJobNumber());

                } catch (Exception e)
                {
                    currentJob = new Job();
                }
                database.closeDatabase();
                loadJob();
            }
            catch (Exception e)
            {
                Toast.makeText(rootView.getContext(), getString(R.string.gps_48), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fill the attachment spinner with files from the Job's attachment folder
     */
    public void loadAttachments()
    {
        try
        {
            Spinner spinnerListAttachments = (Spinner) rootView
                    .findViewById(R.id.spinnerListAttachments);
            // mkdir creates only the last folder level, so this returns false without creating
            // anything if zal itself is missing.
            if (!new File(getAttachmentDir()).exists())
            {
                new File(getAttachmentDir())
                        .mkdir();
            }
            // A sort of -1 lists the names case-insensitively in descending order.
            ArrayAdapter<String> attachmentAdapter = new ArrayAdapter<String>(
                    rootView.getContext(),
                    android.R.layout.simple_list_item_1,
                    listFiles(getAttachmentDir(), null, -1));
            attachmentAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ArrayList<String> attachmentFiles = listFiles(
                    getAttachmentDir(), null, -1);
            // listFiles runs a second time only to test for null. An empty or unreadable folder
            // gets a null adapter, which clears the spinner.
            if (attachmentFiles != null)
            {
                spinnerListAttachments
                        .setAdapter(attachmentAdapter);
            } else
            {
                spinnerListAttachments
                        .setAdapter(null);
            }
            spinnerListAttachments
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                                   View view, int position, long id)
                        {
                            // Stores the item's text, which is the file name shown in the list.
                            Object item = parent.getItemAtPosition(position);
                            if (item != null)
                            {
                                selectedAttachment = item
                                        .toString();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent)
                        {
                        }
                    });
        } catch (Exception e)
        {
            // Any failure in setting up the folder or spinner is reduced to a short toast.
            Toast.makeText(rootView.getContext(),
                    getString(R.string.gps_22) + errorSuffix,
                    Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Returns null until an attachment has been selected in the spinner.
     */
    public String getSelectedAttachment()
    {
        return selectedAttachment;
    }

    /**
     * Attachment folder of the current Job; created for a new Job
     */
    public String getAttachmentDir()
    {
        String attachmentDir;
        // Attachment folders live under zal/ inside the configured database folder.
        String databaseFolder = preferences.getString("database_preference", "0");

        if (getArguments()
                .getString("item_id")
                .equals("-1"))
        {
            // Example: "8/" plus the year becomes "8-" plus the year, since a slash would be read
            // as a path separator. generateJobNumber must have run first, or jobNumber is null and
            // this throws.
            attachmentDir = databaseFolder + "zal/" + jobNumber.replace('/', '-');
            if (!new File(
                    attachmentDir).exists())
            {
                new File(
                        attachmentDir)
                        .mkdir();
            }
        } else
        {
            // For a loaded job the name comes from currentJob, so loadJob must have set it; this
            // branch does not create the folder.
            attachmentDir = databaseFolder + "zal/" + currentJob.getJobNumber().replace('/', '-');
        }
        return attachmentDir;

    }

    /**
     * On Create View method
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState)
    {
        // Inflate Job Details Layout
        rootView = inflater.inflate(R.layout.fragment_myjob_detail, container,
                false);
        // The font is loaded once here, and every method that looks up a field view applies it.
        typeface = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/RobotoCondensed-Light.ttf");

        // Held in fields because the load, edit and save methods toggle them.
        actionPanel1 = (LinearLayout) rootView.findViewById(R.id.ActionPanelA1);
        actionPanel2 = (LinearLayout) rootView.findViewById(R.id.ActionPanelA2);
        mailButton = (Button) rootView.findViewById(R.id.buttonMailCustomer);

        // Initialize Views
        numberView = (TextView) rootView.findViewById(R.id.view_no);
        numberView.setTypeface(typeface);
        numberView.setText("..");
        numberView.setVisibility(View.VISIBLE);
        actionPanel1.setVisibility(View.VISIBLE);
        actionPanel2.setVisibility(View.VISIBLE);
        mailButton.setVisibility(View.VISIBLE);

        // This check and the one below are complementary, so exactly one of loadJob or
        // setupNewJobViews runs.
        if (!getArguments().getString("item_id").equals("-1")) {
            // Mode 1 makes saveJob update the loaded row instead of inserting.
            mode = 1;
            loadJob();
        }

        // User should be adding new Job
        if (getArguments().getString("item_id").equals("-1")) {
            // Also generates the job number that a later save and getAttachmentDir depend on.
            setupNewJobViews();
        }

        return rootView;
    }

    /**
     * File names in a folder, optionally filtered by regex and sorted
     * (sort &lt; 0 descending); null when there are none
     */
    public ArrayList<String> listFiles(String path, String regex, int sort)
    {
        try
        {
            ArrayList<String> results = new ArrayList<String>();
            File curDir = new File(path);
            if (curDir.exists() && curDir.isDirectory())
            {
                String[] fileList = curDir.list();
                // An empty folder returns null rather than an empty list, and callers test for
                // null.
                if (fileList.length == 0)
                {
                    return null;
                }
                for (int i = 0; i < fileList.length; i++)
                {
                    // A null regex accepts every name; otherwise the whole name must match.
                    if (regex == null)
                    {
                        results.add(fileList[i]);
                    } else if (fileList[i].matches(regex))
                    {
                        results.add(fileList[i]);
                    }
                }
                if (results.size() == 0)
                {
                    return null;
                }
                // Example: "b.jpg", "A.pdf", "c.txt" with sort -1 become "c.txt", "b.jpg",
                // "A.pdf"; a sort of 0 keeps the order the folder listing returned.
                if (sort != 0)
                {
                    Collections.sort(results, String.CASE_INSENSITIVE_ORDER);
                    if (sort < 0)
                    {
                        Collections.reverse(results);
                    }
                }
                return results;
            }
        } catch (Exception e)
        {
        }
        // Reached for a missing path, a plain file or any exception, which the empty catch
        // swallows.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the preferences are ready when onCreateView loads
        // a job or generates a number.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // If the preference is unset, the literal default becomes the prefix of the database path.
        dbFolder = preferences
                .getString("database_preference", "nic");

    }

}
