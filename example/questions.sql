INSERT INTO questions (id, question, correctAnswer, wrongAnswers, label)
VALUES ('1', 'What is the **capital** of France?', 'Paris', '["Rome", "Madrid", "Berlin"]', 'Geography');
