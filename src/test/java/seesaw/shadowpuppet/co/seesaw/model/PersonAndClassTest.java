package seesaw.shadowpuppet.co.seesaw.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.List;

import org.junit.Test;

public class PersonAndClassTest {
    private static final Gson GSON = new Gson();

    @Test
    public void aPersonsRolesAndNamesComeFromTheirClasses() {
        Person teacher = GSON.fromJson("{\"person_id\":\"t1\",\"first_name\":\"Ada\",\"last_name\":\"Byron\","
                + "\"teaches\":{\"objects\":[{\"class_id\":\"c2\",\"name\":\"science\"},{\"class_id\":\"c1\",\"name\":\"Art\"}]},"
                + "\"attends\":{\"objects\":[{\"class_id\":\"c9\",\"name\":\"Staff PD\"}]}}", Person.class);

        assertTrue(teacher.isTeachingClass("c1"));
        assertFalse(teacher.isTeachingClass("c9"));
        assertTrue(teacher.isAttendingClass("c9"));
        List<MCClass> sorted = teacher.getSortedTeachClassList();
        assertEquals("c1", sorted.get(0).classId);
        assertEquals("c2", sorted.get(1).classId);
        assertEquals("Ada Byron", teacher.getDisplayName());
        assertEquals("Ada Byron", teacher.ap_getName());

        Person parent = GSON.fromJson("{\"person_id\":\"p1\",\"display_name\":\"Mum\"}", Person.class);
        assertEquals("Mum", parent.getDisplayName());
        assertFalse(parent.isTeachingClass("c1"));
        assertTrue(parent.getSortedAttendClassList().isEmpty());
    }

    @Test
    public void aClassesSettingsComeFromItsJsonAndSurviveAMerge() {
        MCClass mcClass = GSON.fromJson("{\"class_id\":\"c1\",\"student_sign_in_mode\":\"single_student\","
                + "\"video_settings\":\"hd\",\"blog_id\":\"b1\",\"blog_enabled\":false,"
                + "\"students\":{\"objects\":[{\"person_id\":\"s1\"}]}}", MCClass.class);
        assertEquals(MCClass.SignInMode.SINGLE_STUDENT, mcClass.getSignInMode());
        assertEquals(MCClass.VideoSettings.HIGH, mcClass.getVideoSettings());
        assertEquals(MCClass.ClassBlogStatus.DISABLED, mcClass.getClassBlogStatus());
        assertEquals(1, mcClass.getNumStudents(true));

        MCClass fresh = GSON.fromJson("{\"class_id\":\"c1\",\"blog_id\":\"b1\",\"blog_enabled\":true,"
                + "\"num_students\":5}", MCClass.class);
        assertEquals(MCClass.SignInMode.CLASS_CODE, fresh.getSignInMode());
        assertEquals(MCClass.VideoSettings.MEDIUM, fresh.getVideoSettings());
        assertEquals(5, fresh.getNumStudents(true));

        List<Person> students = mcClass.getStudents();
        mcClass.mergeClass(fresh);
        assertEquals(MCClass.ClassBlogStatus.ENABLED, mcClass.getClassBlogStatus());
        assertEquals(MCClass.SignInMode.CLASS_CODE, mcClass.getSignInMode());
        assertSame(students, mcClass.getStudents());

        mcClass.signInMode = MCClass.getSignInModeServerString(MCClass.SignInMode.GOOGLE_OR_EMAIL);
        assertEquals(MCClass.SignInMode.GOOGLE_OR_EMAIL, mcClass.getSignInMode());
        mcClass.blogId = null;
        assertEquals(MCClass.ClassBlogStatus.MISSING, mcClass.getClassBlogStatus());
    }
}
