#!/usr/bin/env python3
"""Stand-in for the app's backend and its SMS gateway, not the real service.

Answers the calls of ApiService on localhost:8080 (the app's base_url), seeded from data.json
beside it, with its state in memory. An SMS to a parent is printed on stdout instead of being
sent: "SMS to <phone>: <text>".
"""
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")) as f:
    DATA = json.load(f)
TESTS = DATA["tests"]  # each keeps its stored marks by student_id under "marks"
STUDENTS = DATA["students"]


def find_test(form):
    # The app sends the id as it holds it, a float such as "1.0".
    try:
        test_id = int(float(form.get("offline_test_id", "")))
    except ValueError:
        return None
    return next((test for test in TESTS if test["offline_test_id"] == test_id), None)


def students_of(test, subject_array):
    result = []
    for student in STUDENTS:
        stored = test["marks"].get(student["student_id"], {})
        subject_marks = stored.get("subject_marks", {})
        result.append(dict(student, marks=stored.get("marks", "not filled"), subject_marks=[
            {"subject_name": subject["subject_name"], "marks": subject_marks.get(subject["subject_name"], "not filled")}
            for subject in subject_array]))
    return result


def store_marks(test, students):
    for student in students:
        subject_marks = student.get("subject_marks") or []
        if isinstance(subject_marks, str):  # a subject test sends each student's list as JSON text
            subject_marks = json.loads(subject_marks)
        test["marks"][student["student_id"]] = {
            "marks": student["marks"],
            "subject_marks": {mark["subject_name"]: mark["marks"] for mark in subject_marks}}


def send_reports(form):
    for student in json.loads(form["students"]):
        print(f"SMS to {student['parent_phone']}: {form['app_name']}: {student['first_name']} {student['last_name']}"
              f" scored {student['marks']} out of {form['total_marks']} in {form['test_name']} on {form['test_date']}",
              flush=True)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = {key: values[0] for key, values in parse_qs(self.rfile.read(length).decode(), keep_blank_values=True).items()}
        route = self.path.strip("/")
        test = find_test(form)
        result = []
        if route == "getOfflineTests":
            result = [{key: value for key, value in test.items() if key != "marks"} for test in TESTS]
        elif route == "sendReportsToParent":
            send_reports(form)
        elif route not in ("getStudentsOfOfflineTest", "addOfflineTestMarks", "deleteOfflineTest", "updateOfflineTest"):
            return self.send_error(404)
        elif test is None:
            return self.reply({"success": 0, "result": []})
        elif route == "getStudentsOfOfflineTest":
            result = students_of(test, json.loads(form.get("subject_array") or "[]"))
        elif route == "addOfflineTestMarks":
            store_marks(test, json.loads(form["students"]))
        elif route == "deleteOfflineTest":
            TESTS.remove(test)
        else:
            test.update(test_name=form["test_name"], test_details=form["test_details"])
        self.reply({"success": 1, "result": result})

    def reply(self, body):
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", 8080), Handler).serve_forever()
