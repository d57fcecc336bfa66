/*
 * Supplies, as a one-page section list, the classmates a given student can be merged with. fetch
 * downloads the session class's full roster and drops the student whose id matches the one given.
 * It hands the remaining students both to the list's listeners through notifyResponse and to the
 * caller's callback.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import java.util.ArrayList;
import java.util.Collections;

import seesaw.shadowpuppet.co.seesaw.model.API.SectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentListResponse;
import seesaw.shadowpuppet.co.seesaw.model.AbstractSectionDataList;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * The students of the session's class that the given student's journal can be combined with:
 * every other student, in one untitled section and one page.
 */
public class MergeStudentOptionsSectionDataList extends AbstractSectionDataList<SectionDataResponse<Person>> {
    /**
     * Compared with each roster student's id(); the matching student is left out.
     */
    private final String mStudentId;

    public MergeStudentOptionsSectionDataList(String studentId) {
        mStudentId = studentId;
    }

    @Override
    public void fetch(String lastKey, final NetworkAdaptor.APICallback<SectionDataResponse<Person>> callback) {
        NetworkAdaptor.getStudents(Session.getInstance().getClassObject().classId, new NetworkAdaptor.APICallback<StudentListResponse>() {
            @Override
            public void success(StudentListResponse studentListResponse) {
                SectionDataResponse.Section<Person> section = new SectionDataResponse.Section<>();
                section.objects = new ArrayList<>();
                for (Person student : studentListResponse.students.objects) {
                    if (!student.id().equals(mStudentId)) {
                        section.objects.add(student);
                    }
                }
                SectionDataResponse<Person> response = new SectionDataResponse<>();
                response.sections = Collections.singletonList(section);
                // Listeners are told even when the caller has cancelled; only the caller's own
                // callback is skipped then.
                notifyResponse(response);
                if (!callback.isCancelled()) {
                    callback.success(response);
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                if (!callback.isCancelled()) {
                    callback.failure(error);
                }
            }
        });
    }
}
