-- Schema of flashkad.db, which the app's Dart side creates: the tables and columns that the
-- native side reads and writes. Times are epoch milliseconds.
CREATE TABLE questions (
    id TEXT PRIMARY KEY,
    question TEXT NOT NULL,
    correctAnswer TEXT NOT NULL,
    wrongAnswers TEXT NOT NULL DEFAULT '[]', -- JSON array text
    rightAttempts INTEGER NOT NULL DEFAULT 0,
    wrongAttempts INTEGER NOT NULL DEFAULT 0,
    appearances INTEGER NOT NULL DEFAULT 0,
    label TEXT,
    showing INTEGER NOT NULL DEFAULT 1,
    updatedAt INTEGER
);

CREATE TABLE activity_logs (
    question_id TEXT NOT NULL,
    timestamp INTEGER NOT NULL,
    event_type TEXT NOT NULL
);
